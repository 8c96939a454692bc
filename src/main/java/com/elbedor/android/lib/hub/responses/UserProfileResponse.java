/*
 * Carries one hub user and that user's properties, read from the JSON field features; merging
 * another profile response appends only its properties and keeps this response's user unchanged.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.hub.entities.HubUserProperty;

import java.util.List;

public class UserProfileResponse extends ElbedorHubResponse
{//class UserProfileResponse

	@Expose
	private HubUser user;

	@Expose
	@SerializedName("features")
	private List<HubUserProperty> properties;

	@Override
	public void mergeWith(ElbedorHubResponse other)
	{//mergeWith
		if (other instanceof UserProfileResponse)
		{//if
			// A response of another type or a null property list leaves this one unchanged;
			// duplicates are kept, so merging the same response twice lists its properties twice.
			List<HubUserProperty> tmpProperties = ((UserProfileResponse) other).properties;
			if (tmpProperties != null)
			{//if
				if (properties != null)
				{//if
					properties.addAll(tmpProperties);
				}//if
				else
				{//else
					properties = tmpProperties;
				}//else
			}//if
		}//if
	}//mergeWith

	public HubUser getUser()
	{//getUser()
		return user;
	}//getUser

	public List<HubUserProperty> getProperties()
	{//getProperties
		return properties;
	}//getProperties

	@Override
	public String toString()
	{//toString
		return "UserProfileResponse{"
				+ "user="
				+ user
				+ ", properties="
				+ properties
				+ '}';
	}//toString
}//class UserProfileResponse
