package com.Gardera;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * One piece of music for SoundPlayer: an MMAPI Player over the MIDI resource /snd/n.mid. Players
 * stay open until release closes them, oldest first.
 */
public final class MusicPlayer {
	// Created and not yet released, oldest first.
	private static Vector openPlayers = new Vector();
	private Player player;

	private MusicPlayer(Player player) {
		this.player = player;
	}

	public static MusicPlayer create(int n) throws IOException, MediaException {
		MusicPlayer ticker = new MusicPlayer(Manager.createPlayer(ImageLoader.openStream("/snd/" + n + ".mid"), "audio/midi"));
		openPlayers.addElement(ticker);
		return ticker;
	}

	/** Closes the index-th open player (0 = the oldest). */
	public static void release(int index) {
		if (index < openPlayers.size()) {
			((MusicPlayer) openPlayers.elementAt(index)).player.close();
			openPlayers.removeElementAt(index);
		}
	}

	public void stop() throws MediaException {
		player.stop();
	}

	/** SoundPlayer never starts a player again once it is deallocated, so it is closed here. */
	public void deallocate() {
		player.close();
		openPlayers.removeElement(this);
	}

	public void setLoopCount(int count) {
		player.setLoopCount(count);
	}

	public void prefetch() throws MediaException {
		player.prefetch();
	}

	public void start() throws MediaException {
		player.start();
	}

	/** 2 while playing, else 0. */
	public int getState() {
		return player.getState() == Player.STARTED ? 2 : 0;
	}
}
