/*
 * Gathers user properties from successive timestamped hub responses: mergeWith appends the other
 * response's properties to this one's, and getProperties returns the result without copying it.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubUserProperty;

import java.util.Collection;

public class UserPropertiesResponse extends TimestampResponse
{//class UserPropertiesResponse

	@Expose
	private Collection<HubUserProperty> properties;

	@Override
	public void mergeWith(ElbedorHubResponse other)
	{//mergeWith
		if (other instanceof UserPropertiesResponse)
		{//if
			Collection<HubUserProperty> tmpProperties = ((UserPropertiesResponse) other).properties;
			if (tmpProperties != null)
			{//if
				if (properties != null)
				{//if
					// addAll keeps duplicates, so a property arriving in two responses appears
					// twice.
					properties.addAll(tmpProperties);
				}//if
				else
				{//else
					// This response now holds the other response's collection object itself, not a
					// copy.
					properties = tmpProperties;
				}//else
			}//if
		}//if
	}//mergeWith

	public Collection<HubUserProperty> getProperties()
	{//getProperties
		return properties;
	}//getProperties

	@Override
	public String toString()
	{//toString
		return "UserPropertiesResponse{"
				+ "properties="
				+ properties
				+ '}';
	}//toString
}//class UserPropertiesResponse
