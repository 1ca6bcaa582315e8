/*
 * Typed GraphObject view of an album's name, id and cover photo.
 */
package com.seltalio.facebookalbums.models;

import com.facebook.model.GraphObject;

public interface MyGraphAlbum extends GraphObject {
	public String getName();
	public String getId();
	public String getCoverPhoto();
}
