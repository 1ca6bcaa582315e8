/*
 * Extends GraphUser with a typed list of the user's friends.
 */
package com.seltalio.facebookalbums.models;

import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;

public interface MyGraphUser extends GraphUser {
	public GraphObjectList<GraphUser> getFriends();
}
