/*
 * Holds a hub response carrying a list of user messages and lets repeated responses be combined
 * into one; mergeWith appends another response's messages, and getMessages returns the live list,
 * not a copy.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubUserMessage;

import java.util.ArrayList;

public class UserMessagesResponse extends TimestampResponse
{//class UserMessagesResponse

	@Expose
	private ArrayList<HubUserMessage> messages;

	@Override
	public void mergeWith(ElbedorHubResponse other)
	{//mergeWith
		// Responses of any other type are ignored, as are ones whose list is null.
		if (other instanceof UserMessagesResponse)
		{//if
			ArrayList<HubUserMessage> tmpMessages = ((UserMessagesResponse) other).messages;
			if (tmpMessages != null)
			{//if
				if (messages != null)
				{//if
					messages.addAll(tmpMessages);
				}//if
				else
				{//else
					messages = tmpMessages;
				}//else
			}//if
		}//if
	}//mergeWith

	public ArrayList<HubUserMessage> getMessages()
	{//getMessages()
		return messages;
	}//getMessages

	@Override
	public String toString()
	{//toString
		return "UserMessagesResponse{"
				+ "messages="
				+ messages
				+ '}';
	}//toString
}//class UserMessagesResponse
