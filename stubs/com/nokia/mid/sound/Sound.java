/*
 * Stand-in for the phone's sound device behind Nokia's Sound class, which no registry serves. It
 * keeps the tune and its state (0 playing, 1 stopped); nothing is heard.
 */
package com.nokia.mid.sound;

public class Sound {
	byte[] data;
	int state = 1;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
		state = 1;
	}

	public void play(int loops) {
		state = 0;
	}

	public void stop() {
		state = 1;
	}

	public int getState() {
		return state;
	}
}
