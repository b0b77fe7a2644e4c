/*
 * Stand-in for org.eclipse.wb.swing.FocusTraversalOnArray (a helper class that the Eclipse WindowBuilder
 * designer copies into projects; no package registry serves it). A focus traversal policy walking
 * the given components in array order, skipping those that cannot take the focus.
 */
package org.eclipse.wb.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

public class FocusTraversalOnArray extends FocusTraversalPolicy {
	private final Component[] components;

	public FocusTraversalOnArray(Component[] components) {
		this.components = components.clone();
	}

	private int indexOf(Component c) {
		for (int i = 0; i < components.length; i++)
			if (components[i] == c)
				return i;
		return -1;
	}

	private static boolean accepts(Component c) {
		return c.isVisible() && c.isEnabled() && c.isDisplayable() && c.isFocusable();
	}

	private Component walk(int from, int step) {
		int n = components.length;
		for (int k = 1; k <= n; k++) {
			Component c = components[Math.floorMod(from + k * step, n)];
			if (accepts(c))
				return c;
		}
		return null;
	}

	@Override
	public Component getComponentAfter(Container container, Component component) {
		return components.length == 0 ? null : walk(indexOf(component), 1);
	}

	@Override
	public Component getComponentBefore(Container container, Component component) {
		if (components.length == 0)
			return null;
		int i = indexOf(component);
		return walk(i < 0 ? 0 : i, -1);
	}

	@Override
	public Component getFirstComponent(Container container) {
		return components.length == 0 ? null : walk(-1, 1);
	}

	@Override
	public Component getLastComponent(Container container) {
		return components.length == 0 ? null : walk(0, -1);
	}

	@Override
	public Component getDefaultComponent(Container container) {
		return getFirstComponent(container);
	}
}
