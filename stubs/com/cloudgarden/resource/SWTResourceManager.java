/*
 * Stand-in for the GUI builder's resource helper com.cloudgarden.resource.SWTResourceManager,
 * which has no served package. It holds only the members the editor calls: it caches colours,
 * fonts and class-path images, and disposes them when the last registered widget is disposed.
 */
package com.cloudgarden.resource;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

public class SWTResourceManager {

	private static HashMap<String, Resource> resources = new HashMap<String, Resource>();
	private static HashSet<Widget> users = new HashSet<Widget>();

	public static void registerResourceUser(Widget widget) {
		if (!users.add(widget))
			return;
		widget.addListener(org.eclipse.swt.SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				users.remove(event.widget);
				if (users.isEmpty()) {
					for (Resource r : resources.values())
						r.dispose();
					resources.clear();
				}
			}
		});
	}

	public static Color getColor(int red, int green, int blue) {
		String key = "color:" + red + "," + green + "," + blue;
		Resource r = resources.get(key);
		if (r == null || r.isDisposed()) {
			r = new Color(Display.getDefault(), red, green, blue);
			resources.put(key, r);
		}
		return (Color) r;
	}

	/**
	 * SWT fonts carry no strikeout or underline, so those two flags only tell cache entries apart.
	 */
	public static Font getFont(String name, int size, int style, boolean strikeout, boolean underline) {
		String key = "font:" + name + "," + size + "," + style + "," + strikeout + "," + underline;
		Resource r = resources.get(key);
		if (r == null || r.isDisposed()) {
			r = new Font(Display.getDefault(), name, size, style);
			resources.put(key, r);
		}
		return (Font) r;
	}

	/**
	 * Loads an image from the class path, e.g. "org/ub/tbfeditor/ui/img/tick.jpg".
	 */
	public static Image getImage(String path) {
		String key = "image:" + path;
		Resource r = resources.get(key);
		if (r == null || r.isDisposed()) {
			InputStream in = SWTResourceManager.class.getClassLoader().getResourceAsStream(path);
			if (in == null)
				throw new IllegalArgumentException("No image " + path + " on the class path");
			r = new Image(Display.getDefault(), in);
			resources.put(key, r);
		}
		return (Image) r;
	}
}
