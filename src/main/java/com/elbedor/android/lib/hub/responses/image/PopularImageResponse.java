package com.elbedor.android.lib.hub.responses.image;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.ImageObject;
import com.elbedor.android.lib.hub.responses.ElbedorHubResponse;

import java.util.List;

public class PopularImageResponse extends ElbedorHubResponse
{//public class PopularImageResponse

	@Expose
	private List<ImageObject> images;

	/**
	 * Adds the other page's images to this one. Any other response type, or a null list there,
	 * leaves this unchanged. If this list is null, it adopts the other's list object.
	 */
	@Override
	public void mergeWith(ElbedorHubResponse other)
	{//mergeWith
		if (other instanceof PopularImageResponse)
		{//if
			List<ImageObject> tmpImages = ((PopularImageResponse) other).images;
			if (tmpImages != null)
			{//if
				if (images != null)
				{//if
					images.addAll(tmpImages);
				}//if
				else
				{//else
					images = tmpImages;
				}//else
			}//if
		}//if
	}//mergeWith

	public List<ImageObject> getImages()
	{//getImages()
		return images;
	}//getImages

	@Override
	public String toString()
	{//toString
		return "PopularImageResponse{" +
				"images=" + images +
				'}';
	}//toString
}//public class PopularImageResponse
