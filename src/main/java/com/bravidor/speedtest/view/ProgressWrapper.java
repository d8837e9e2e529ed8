/*
 * Holds a HorizontalProgress together with a float value, an int position and an int offset, with
 * a getter and setter for each; nothing here reads or checks them, so their meaning rests with the
 * callers.
 */
package com.bravidor.speedtest.view;

public class ProgressWrapper {
	private HorizontalProgress progress;
	private float value;
	/**
	 * progress的位置
	 * */
	private int position;
	/**
	 * 偏移量
	 * */
	private int offset;

	public ProgressWrapper(HorizontalProgress progress, float value,
			int position, int offset) {
		this.progress = progress;
		this.value = value;
		this.position = position;
		this.offset = offset;
	}

	public HorizontalProgress getProgress() {
		return progress;
	}

	public void setProgress(HorizontalProgress progress) {
		this.progress = progress;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
	
}
