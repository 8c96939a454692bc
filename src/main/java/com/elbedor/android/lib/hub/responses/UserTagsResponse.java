package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubUserTag;

import java.util.ArrayList;

public class UserTagsResponse extends TimestampResponse
{//class UserTagsResponse

	@Expose
	private ArrayList<HubUserTag> tags;

	/**
	 * Appends the other's tags. If this list is null, the other's list object is shared; a null or
	 * foreign response changes nothing.
	 */
	@Override
	public void mergeWith(ElbedorHubResponse other)
	{//mergeWith
		if (other instanceof UserTagsResponse)
		{//if
			ArrayList<HubUserTag> tmpTags = ((UserTagsResponse) other).tags;
			if (tmpTags != null)
			{//if
				if (tags != null)
				{//if
					tags.addAll(tmpTags);
				}//if
				else
				{//else
					tags = tmpTags;
				}//else
			}//if
		}//if
	}//mergeWith

	public ArrayList<HubUserTag> getTags()
	{//getTags()
		return tags;
	}//getTags

	@Override
	public String toString()
	{//toString
		return "UserTagsResponse{"
				+ "tags="
				+ tags
				+ '}';
	}//toString
}//class UserTagsResponse
