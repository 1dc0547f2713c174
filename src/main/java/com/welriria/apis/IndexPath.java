/*
 * A mutable section and row pair identifying a list cell; the copy constructor makes an
 * independent object with the same values.
 */
package com.welriria.apis;

import java.io.Serializable;

public final class IndexPath implements Serializable {

	public int section, row;

	public IndexPath() {
	}

	public IndexPath(int section, int row) {
		this.section = section;
		this.row = row;
	}

	public IndexPath(IndexPath indexPath) {
		this.row = indexPath.row;
		this.section = indexPath.section;
	}
}
