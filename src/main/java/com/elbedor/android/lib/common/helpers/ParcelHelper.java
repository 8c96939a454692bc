package com.elbedor.android.lib.common.helpers;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.tracking.TrackingManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Paired static writers and readers for nullable values. Each writer first emits a marker byte: 0
 * for null, or 1 followed by the value. The matching reader consumes that byte before anything
 * else. Fields must therefore be read back with the matching helpers, in the same order they were
 * written, or every later read is misaligned.
 */
public class ParcelHelper {

    /**
     * Helper method to write a nullable Long to an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to write to
     * @param value
     *          The Long to write to the Parcel
     */
    public static void writeLongToParcel(Parcel parcel, Long value) {
        // A null value occupies only the marker byte, with no placeholder payload, so readers
        // cannot skip a fixed width per field.
        if (value == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeLong(value);
        }
    }

    /**
     * Helper method to write a nullable Integer to an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to write to
     * @param value
     *          The Integer to write to the Parcel
     */
    public static void writeIntToParcel(Parcel parcel, Integer value) {
        if (value == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeInt(value);
        }
    }

    /**
     * Helper method to write a nullable Float to an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to write to
     * @param value
     *          The Float to write to the Parcel
     */
    public static void writeFloatToParcel(Parcel parcel, Float value) {
        if (value == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeFloat(value);
        }
    }

    /**
     * Helper method to write a nullable Byte to an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to write to
     * @param value
     *          The Byte to write to the Parcel
     */
    public static void writeByteToParcel(Parcel parcel, Byte value) {
        if (value == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeByte(value);
        }
    }

    /**
     * Helper method to write a nullable Boolean to an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to write to
     * @param value
     *          The Boolean to write to the Parcel
     */
    public static void writeBooleanToParcel(Parcel parcel, Boolean value) {
        if (value == null) {
            parcel.writeByte((byte) 0);
        } else {
            // A Boolean takes two bytes when present: the presence marker, then 0x01 for true or
            // 0x00 for false.
            parcel.writeByte((byte) 0x01);
            parcel.writeByte(value ? (byte) 0x01 : (byte) 0x00);
        }
    }

    /**
     * Helper method to write a nullable String to an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to write to
     * @param value
     *          The String to write to the Parcel
     */
    public static void writeStringToParcel(Parcel parcel, String value) {
        if (value == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeString(value);
        }
    }

    /**
     * Helper method to write a nullable Parcelable to an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to write to
     * @param value
     *          The Parcelable to write to the Parcel
     * @param flags
     *          The Parcelable's flags
     */
    public static void writeParcelableToParcel(Parcel parcel, Parcelable value, int flags) {
        if (value == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            // writeParcelable records the value's class name along with its contents, so the
            // reader must be given a ClassLoader that can load that class.
            parcel.writeParcelable(value, flags);
        }
    }

    /**
     * Helper method to write a nullable Serializable to an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to write to
     * @param value
     *          The Serializable to write to the Parcel
     */
    public static void writeSerializableToParcel(Parcel parcel, Serializable value) {
        if (value == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeSerializable(value);
        }
    }

    /**
     * Helper method to write a nullable List<Parcelable> to an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to write to
     * @param value
     *          The List<Parcelable> to write to the Parcel
     */
    public static <T extends Parcelable> void writeParcelableListToParcel(Parcel parcel,
                                                                          List<T> value) {
        // An empty list still gets marker 1, so it reads back as an empty list rather than null.
        if (value != null) {
            parcel.writeByte((byte) 1);
            parcel.writeList(value);
        } else {
            parcel.writeByte((byte) 0);
        }
    }

    /**
     * Helper method to write a nullable List<Serializable> to an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to write to
     * @param value
     *          The List<Serializable> to write to the Parcel
     */
    public static <T extends Serializable> void writeSerializableListToParcel(Parcel parcel,
                                                                              List<T> value) {
        if (value != null) {
            parcel.writeByte((byte) 1);
            parcel.writeList(value);
        } else {
            parcel.writeByte((byte) 0);
        }
    }


    /**
     * Helper method to write a nullable List<Enum<T>> to an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to write to
     * @param value
     *          The List<Enum<T>> to write to the Parcel
     */
    public static <T extends Enum<T>> void writeEnumListToParcel(Parcel parcel,
                                                                 List<T> value) {
        if (value != null) {
            parcel.writeByte((byte) 1);

            // Constants are written by name rather than ordinal. Reordering the enum keeps
            // previously written parcels readable, but renaming or removing a constant does not.
            List<String> enumNames = new ArrayList<String>();
            for (Enum e : value) {
                enumNames.add(e.name());
            }

            parcel.writeList(enumNames);
        } else {
            parcel.writeByte((byte) 0);
        }
    }

    /**
     * Helper method to read a nullable String from an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to read from
     *
     * @return The read String or null
     */
    public static String readStringFromParcel(Parcel parcel) {
        // Any marker other than exactly 1 is treated as null and no payload is read. After the
        // single 0 byte from the matching writer, the parcel is left positioned at the next field.
        if (parcel.readByte() == (byte) 1) {
            return parcel.readString();
        }
        return null;
    }

    /**
     * Helper method to read a nullable long from an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to read from
     *
     * @return The long or null
     */
    public static Long readLongFromParcel(Parcel parcel) {
        if (parcel.readByte() == (byte) 1) {
            return parcel.readLong();
        }
        return null;
    }

    /**
     * Helper method to read a nullable int from an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to read from
     *
     * @return The int or null
     */
    public static Integer readIntFromParcel(Parcel parcel) {
        if (parcel.readByte() == (byte) 1) {
            return parcel.readInt();
        }
        return null;
    }

    /**
     * Helper method to read a nullable float from an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to read from
     *
     * @return The float or null
     */
    public static Float readFloatFromParcel(Parcel parcel) {
        if (parcel.readByte() == (byte) 1) {
            return parcel.readFloat();
        }
        return null;
    }

    /**
     * Helper method to read a nullable byte from an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to read from
     *
     * @return The byte or null
     */
    public static Byte readByteFromParcel(Parcel parcel) {
        if (parcel.readByte() == (byte) 1) {
            return parcel.readByte();
        }
        return null;
    }

    /**
     * Helper method to read a nullable boolean from an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to read from
     *
     * @return The boolean or null
     */
    public static Boolean readBooleanFromParcel(Parcel parcel) {
        byte mapValue = parcel.readByte();

        if (mapValue == 1) {
            // Only a second byte of exactly 1 reads as true; every other value reads as false.
            return parcel.readByte() == (byte) 1;
        }
        return null;
    }

    /**
     * Helper method to read a nullable Parcelable from an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to read from
     *
     * @return The Parcelable or null
     */
    public static <T extends Parcelable> T readParcelableFromParcel(Parcel parcel,
                                                                    ClassLoader classLoader) {
        if (parcel.readByte() == (byte) 1) {
            try {
                // On BadParcelableException the failure is logged and reported to tracking, and
                // the caller receives null, exactly as for an absent value.
                return parcel.readParcelable(classLoader);
            } catch (BadParcelableException e) {
                Logger.e("ParcelHelpler.readParcelableFromParcel", e);
                TrackingManager.getInstance().logException(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Helper method to read a nullable Serializable from an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to read from
     *
     * @return The Serializable or null
     */
    public static Serializable readSerializableFromParcel(Parcel parcel) {
        if (parcel.readByte() == (byte) 1) {
            return parcel.readSerializable();
        }
        return null;
    }

    /**
     * Helper method to read a nullable Parcelable's List from an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to read from
     *
     * @return The List<Parcelable> or null
     */
    public static <T extends Parcelable> List<T> readParcelableListFromParcel(Parcel parcel,
                                                                              ClassLoader classLoader) {
        if (parcel.readByte() == (byte) 1) {
            try {
                // readList appends into the list it is given, so a fresh list is created on every
                // call. An empty written list returns as an empty list, not null.
                List<T> pars = new ArrayList<T>();
                parcel.readList(pars, classLoader);
                return pars;
            } catch (BadParcelableException e) {
                Logger.e("ParcelHelpler.readListFromParcel", e);
                TrackingManager.getInstance().logException(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Helper method to read a nullable Serializable's List from an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to read from
     *
     * @return The List<Serializable> or null
     */
    public static <T extends Serializable> List<T> readSerializableListFromParcel(Parcel parcel,
                                                                                  ClassLoader classLoader) {
        if (parcel.readByte() == (byte) 1) {
            try {
                // Elements are cast to T only when the caller uses them. A mismatch between
                // written and expected types shows up later as a ClassCastException, not here.
                List<T> pars = new ArrayList<T>();
                parcel.readList(pars, classLoader);
                return pars;
            } catch (BadParcelableException e) {
                Logger.e("ParcelHelpler.readListFromParcel", e);
                TrackingManager.getInstance().logException(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Helper method to read a nullable Enum<T>'s List from an {@link android.os.Parcel}
     *
     * @param parcel
     *          The Parcel to read from
     *
     * @return The List<Enum<T>> or null
     */
    public static <T extends Enum<T>> List<T> readEnumListFromParcel(Parcel parcel,
                                                                     Class<T> cls,
                                                                     ClassLoader classLoader) {
        if (parcel.readByte() == (byte) 1) {
            try {
                // The result is filled in written order, so pars keeps the same sequence and
                // duplicates as the original list.
                List<T> pars = new ArrayList<T>();

                List<String> enumNames = new ArrayList<String>();
                // These are the name strings written by writeEnumListToParcel, so a list written
                // by any other writer will not map to constants.
                parcel.readList(enumNames, classLoader);

                for (String enumName : enumNames) {
                    // Enum.valueOf throws IllegalArgumentException when cls has no constant with
                    // this name. Only BadParcelableException is caught below, so that exception
                    // reaches the caller instead of yielding null.
                    pars.add(Enum.valueOf(cls, enumName));
                }

                return pars;
            } catch (BadParcelableException e) {
                Logger.e("ParcelHelpler.readEnumListFromParcel", e);
                TrackingManager.getInstance().logException(e);
                return null;
            }
        }
        return null;
    }
}
