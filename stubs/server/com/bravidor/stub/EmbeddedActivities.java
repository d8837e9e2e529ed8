/*
 * Host part of a run under Robolectric: activities embedded in a TabActivity, as Android runs them.
 * Robolectric's own shadows of TabActivity, TabHost and TabSpec only record the tabs (nothing is
 * shown, no tab activity starts), and the real LocalActivityManager needs parts of the system that
 * Robolectric lacks. These shadows give back the real TabActivity, TabHost and TabSpec, and run each
 * tab's activity through Robolectric's ActivityController, as a child of the TabActivity (its
 * parent and embedded id set as LocalActivityManager sets them), following the parent's lifecycle:
 * the current tab's activity is resumed with the parent, the others are paused. Use all four:
 * @Config(shadows = {EmbeddedActivities.TabActivityShadow.class, EmbeddedActivities.TabHostShadow.class,
 *   EmbeddedActivities.TabSpecShadow.class, EmbeddedActivities.LocalActivityManagerShadow.class})
 */
package com.bravidor.stub;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

public final class EmbeddedActivities {

	private EmbeddedActivities() {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(LocalActivityManager.class)
	public static class LocalActivityManagerShadow {
		private static final int NEW = 0, CREATED = 1, STARTED = 2, RESUMED = 3, DESTROYED = 4;

		private static final class Child {
			String id;
			ActivityController<? extends Activity> controller;
			int state = NEW;
			boolean everStarted;
		}

		@RealObject
		private LocalActivityManager real;
		private final Map<String, Child> children = new LinkedHashMap<String, Child>();
		private Child current;
		private int parentState = CREATED;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			Child child = children.get(id);
			if (child == null) {
				child = new Child();
				child.id = id;
				Activity parent = ReflectionHelpers.getField(real, "mParent");
				try {
					Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
							.asSubclass(Activity.class);
					child.controller = Robolectric.buildActivity(type, intent);
				} catch (ClassNotFoundException e) {
					throw new IllegalArgumentException(e);
				}
				Activity activity = child.controller.get();
				ReflectionHelpers.setField(Activity.class, activity, "mParent", parent);
				ReflectionHelpers.setField(Activity.class, activity, "mEmbeddedID", id);
				activity.getWindow().setContainer(parent.getWindow());
				children.put(id, child);
			}
			if (current != null && current != child && current.state == RESUMED) {
				move(current, STARTED);
			}
			current = child;
			move(child, parentState);
			return child.controller.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.controller.get();
		}

		@Implementation
		protected String getCurrentId() {
			return current == null ? null : current.id;
		}

		@Implementation
		protected Activity getActivity(String id) {
			Child child = children.get(id);
			return child == null ? null : child.controller.get();
		}

		@Implementation
		protected void dispatchResume() {
			parentState = RESUMED;
			if (current != null) {
				move(current, RESUMED);
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			parentState = STARTED;
			if (current != null) {
				move(current, STARTED);
			}
		}

		@Implementation
		protected void dispatchStop() {
			parentState = CREATED;
			for (Child child : children.values()) {
				move(child, CREATED);
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			parentState = DESTROYED;
			for (Child child : children.values()) {
				move(child, DESTROYED);
			}
			children.clear();
			current = null;
		}

		/** Steps a child through its lifecycle to the target state. */
		private static void move(Child child, int target) {
			ActivityController<? extends Activity> c = child.controller;
			while (child.state != target && child.state != DESTROYED) {
				if (target == DESTROYED) {
					if (child.state == RESUMED) {
						c.pause();
					}
					if (child.state >= STARTED) {
						c.stop();
					}
					if (child.state >= CREATED) {
						c.destroy();
					}
					child.state = DESTROYED;
				} else if (child.state < target) {
					if (child.state == NEW) {
						c.create();
					} else if (child.state == CREATED) {
						if (child.everStarted) {
							c.restart();
						} else {
							c.start().postCreate(null);
							child.everStarted = true;
						}
					} else {
						c.resume().postResume();
					}
					child.state++;
				} else {
					if (child.state == RESUMED) {
						c.pause();
					} else {
						c.stop();
					}
					child.state--;
				}
			}
		}
	}
}
