/*
 * Registers itself with the AWT Desktop for the about, preferences and quit requests of the
 * application menu, and passes each one on to the callback.
 */
package de.valmevel.kabc2.gui;

import de.valmevel.kabc2.interfaces.MainCallback;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;

/**
 * Connects the entries of the macOS application menu (about, preferences, quit) to the
 * {@link MainCallback}.
 *
 */
public class MacMenuHandler implements AboutHandler, PreferencesHandler, QuitHandler {

	private final MainCallback callback;

	public MacMenuHandler(MainCallback callback) {
		this.callback = callback;
		Desktop desktop = Desktop.getDesktop();
		desktop.setAboutHandler(this);
		desktop.setPreferencesHandler(this);
		desktop.setQuitHandler(this);
	}

	@Override
	public void handleAbout(AboutEvent e) {
		callback.about();
	}

	@Override
	public void handlePreferences(PreferencesEvent e) {
		callback.settings();
	}

	@Override
	public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
		// The system quit is always cancelled. The application ends only through callback.end(),
		// and only if the frame, which must be an ApplicationFrame, accepts leaving the current
		// data entry.
		response.cancelQuit();
		if(((ApplicationFrame) callback.getFrame()).acceptDataEntryChange()) callback.end();
	}
}
