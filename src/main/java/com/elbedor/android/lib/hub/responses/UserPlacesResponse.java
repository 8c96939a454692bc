/*
 * Carries the user places read from the JSON field userMapobjs and gathers them across responses
 * through mergeWith; getUserPlaces returns that same collection.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.poi.entities.UserPlace;

import java.util.Collection;

public class UserPlacesResponse extends TimestampResponse
{//class UserPlacesResponse

	@Expose
	@SerializedName("userMapobjs")
	private Collection<UserPlace> userPlaces;

	@Override
	public void mergeWith(ElbedorHubResponse other)
	{//mergeWith
		if (other instanceof UserPlacesResponse)
		{//if
			Collection<UserPlace> otherUserPlaces = ((UserPlacesResponse) other).userPlaces;
			if (otherUserPlaces != null)
			{//if
				if (userPlaces != null)
				{//if
					userPlaces.addAll(otherUserPlaces);
				}//if
				else
				{//else
					// With no places yet, this response takes over the other response's collection
					// object itself, so later merges add into that shared collection.
					userPlaces = otherUserPlaces;
				}//else
			}//if
		}//if
	}//mergeWith

	public Collection<UserPlace> getUserPlaces()
	{//getUserPlaces
		return userPlaces;
	}//getUserPlaces
}//class UserPlacesResponse
