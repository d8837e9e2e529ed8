package cn.waps;

/**
 * Stand-in for the waps ad SDK's pop ad callback (cn.waps.AppListener).
 */
public class AppListener {

	public void onPopClose() {
	}

	public void onPopNoData() {
	}
}
