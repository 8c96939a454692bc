package com.elbedor.android.lib.hub.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.common.helpers.ParcelHelper;

public class ImageObject implements Parcelable {

  @Expose
  private Long imageId;

  @Expose
  private Long uniqueId;

  @Expose
  private String url;

  @Expose
  private Integer status;

  @Expose
  private Integer album;

  @Expose
  private Long userId;

  @Expose
  private Integer likesCount;

  @Expose
  private Integer source;

  @Expose
  private Integer width;

  @Expose
  private Integer height;

  @Expose
  private Long createdOn;

  @Expose
  private Long updatedOn;

  @Expose
  private Long deletedOn;

  @Expose
  private Boolean deleted;

  /**
   * Image id
   *
   * @return image id
   */
  public Long getImageId() {
    return imageId;
  }

  /**
   * Image unique id
   *
   * @return unique id
   */
  public Long getUniqueId() {
    return uniqueId;
  }

  /**
   * Image base url without dimension.
   *
   * @return image base url without dimensions
   */
  public String getUrl() {
    return url;
  }

  /**
   * return base url + "640x480?returnCrop=yes"
   */
  public String getLargeImage() {
     // Appends size and crop parameters to the base url, e.g. url "a/b/" gives
     // "a/b/640x480?returnCrop=yes". A null url yields the text "null" followed by the suffix.
     return url + "640x480?returnCrop=yes";
  }

  /**
   * return base url + "320x240?returnCrop=yes"
   */
  public String getSmallImage() {
    return url + "320x240?returnCrop=yes";
  }

  /**
   * return base url + "160x120?returnCrop=yes"
   */
  public String getThumbImage() {
    return url + "160x120?returnCrop=yes";
  }

  /**
   * Image approval status
   *
   * @return image status
   */
  public Integer getStatus() {
    return status;
  }

  /**
   * Image album
   *
   * @return image album
   */
  public Integer getAlbum() {
    return album;
  }

  /**
   * User id
   *
   * @return user id
   */
  public Long getUserId() {
    return userId;
  }

  /**
   * Number of likes (total).
   *
   * @return number of likes
   */
  public Integer getLikesCount() {
    return likesCount;
  }

  /**
   * Image source
   *
   * @return image source
   */
  public Integer getSource() {
    return source;
  }

  /**
   * Image width
   *
   * @return image width
   */
  public Integer getWidth() {
    return width;
  }

  /**
   * Image height
   *
   * @return image height
   */
  public Integer getHeight() {
    return height;
  }

  /**
   * Created on timestamp
   *
   * @return created on timestamp
   */
  public Long getCreatedOn() {
    return createdOn;
  }

  /**
   * Updated on timestamp
   *
   * @return updated on timestamp
   */
  public Long getUpdatedOn() {
    return updatedOn;
  }

  /**
   * Deleted on timestamp
   *
   * @return deleted on timestamp
   */
  public Long getDeletedOn() {
    return deletedOn;
  }

  /**
   * Image deleted
   *
   * @return image deleted
   */
  public Boolean getDeleted() {
    return deleted;
  }

  @Override
  public String toString() {
    return "ImageObject{" +
        "imageId=" + imageId +
        ", uniqueId=" + uniqueId +
        ", url='" + url + '\'' +
        ", status=" + status +
        ", album=" + album +
        ", userId=" + userId +
        ", likesCount=" + likesCount +
        ", source=" + source +
        ", width=" + width +
        ", height=" + height +
        ", createdOn=" + createdOn +
        ", updatedOn=" + updatedOn +
        ", deletedOn=" + deletedOn +
        ", deleted=" + deleted +
        '}';
  }

  // Parcelable

  private ImageObject() {
  }

  /**
   * Reads must follow the exact order of writeToParcel. The parcel carries no field names, so
   * moving or adding a field on one side shifts every later value.
   */
  private ImageObject(Parcel in) {
    this.imageId = ParcelHelper.readLongFromParcel(in);
    this.uniqueId = ParcelHelper.readLongFromParcel(in);
    this.url = ParcelHelper.readStringFromParcel(in);
    this.status = ParcelHelper.readIntFromParcel(in);
    this.album = ParcelHelper.readIntFromParcel(in);
    this.userId = ParcelHelper.readLongFromParcel(in);
    this.likesCount = ParcelHelper.readIntFromParcel(in);
    this.source = ParcelHelper.readIntFromParcel(in);
    this.width = ParcelHelper.readIntFromParcel(in);
    this.height = ParcelHelper.readIntFromParcel(in);
    this.createdOn = ParcelHelper.readLongFromParcel(in);
    this.updatedOn = ParcelHelper.readLongFromParcel(in);
    this.deletedOn = ParcelHelper.readLongFromParcel(in);
    this.deleted = ParcelHelper.readBooleanFromParcel(in);
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    ParcelHelper.writeLongToParcel(dest, this.imageId);
    ParcelHelper.writeLongToParcel(dest, this.uniqueId);
    ParcelHelper.writeStringToParcel(dest, this.url);
    ParcelHelper.writeIntToParcel(dest, this.status);
    ParcelHelper.writeIntToParcel(dest, this.album);
    ParcelHelper.writeLongToParcel(dest, this.userId);
    ParcelHelper.writeIntToParcel(dest, this.likesCount);
    ParcelHelper.writeIntToParcel(dest, this.source);
    ParcelHelper.writeIntToParcel(dest, this.width);
    ParcelHelper.writeIntToParcel(dest, this.height);
    ParcelHelper.writeLongToParcel(dest, this.createdOn);
    ParcelHelper.writeLongToParcel(dest, this.updatedOn);
    ParcelHelper.writeLongToParcel(dest, this.deletedOn);
    ParcelHelper.writeBooleanToParcel(dest, this.deleted);
  }

  /**
   * Android looks this field up by the name CREATOR to rebuild instances.
   */
  public static final Parcelable.Creator<ImageObject> CREATOR = new Parcelable.Creator<ImageObject>() {

    public ImageObject createFromParcel(Parcel in) {
      return new ImageObject(in);
    }

    public ImageObject[] newArray(int size) {
      return new ImageObject[size];
    }

  };

}
