package com.welriria.apis;

/**
 * Keeps only the context passed in, fixed after construction.
 */
public final class MapHolder {
	public final s5.c_2 context;

	public MapHolder(s5.c_2 context) {
		this.context = context;
	}
}
