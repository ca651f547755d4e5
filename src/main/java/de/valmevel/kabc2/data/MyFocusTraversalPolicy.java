/*
 * Moves focus forward and backward through a fixed array whose last entry repeats the first.
 * Components not in the array fall back to the first entry.
 */
package de.valmevel.kabc2.data;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

/**
 * Focus order along a given list of components. The last element repeats the first, so the
 * focus cycles.
 *
 */
public class MyFocusTraversalPolicy extends FocusTraversalPolicy {
	private Component[] order;

	public MyFocusTraversalPolicy(Component[] order) {
		this.order = order;
	}

	@Override
	public Component getComponentAfter(Container root, Component c) {
		for(int i = 0; i < order.length - 1; i++) {
			if(order[i] == c) return order[i + 1];
		}
		return order[0];
	}

	@Override
	public Component getComponentBefore(Container root, Component c) {
		// The loop stops at index 1, so the first component is found in the last slot and gets
		// order[length - 2] as its predecessor.
		for(int i = order.length - 1; i > 0; i--) {
			if(order[i] == c) return order[i - 1];
		}
		return order[0];
	}

	@Override
	public Component getFirstComponent(Container root) {
		return order[0];
	}

	@Override
	public Component getLastComponent(Container root) {
		// Skips the repeated first entry, so the array needs at least two entries.
		return order[order.length - 2];
	}

	@Override
	public Component getDefaultComponent(Container root) {
		return order[0];
	}
}
