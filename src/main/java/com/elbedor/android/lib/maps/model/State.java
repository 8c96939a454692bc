/*
 * Holds one state row read from a database cursor: numeric id and country id, an optional
 * abbreviation and optional names in English, German, French, Spanish and Italian. Fields are set
 * once in the constructor and only read afterwards. Equality and hashing cover all eight fields.
 */
package com.elbedor.android.lib.maps.model;

import android.database.Cursor;

public class State {
	private int id;
	private int countryId;
	private String abbreviation;
	private String nameEn;
	private String nameDe;
	private String nameFr;
	private String nameIt;
	private String nameEs;

	/**
	 * Reads by fixed column index, so the cursor must sit on a row whose projection is ordered id,
	 * country id, abbreviation, then English, German, French, Spanish, Italian names; text columns
	 * that are SQL NULL leave their field null.
	 */
	public State(Cursor cursor) {
		id = cursor.getInt(0);
		if (!cursor.isNull(2)) {
			abbreviation = cursor.getString(2);
		}

		countryId = cursor.getInt(1);
		if (!cursor.isNull(3)) {
			nameEn = cursor.getString(3);
		}
		if (!cursor.isNull(4)) {
			nameDe = cursor.getString(4);
		}
		if (!cursor.isNull(5)) {
			nameFr = cursor.getString(5);
		}
		if (!cursor.isNull(6)) {
			// Column 6 is the Spanish name and column 7 the Italian one, the reverse of the field
			// order.
			nameEs = cursor.getString(6);
		}
		if (!cursor.isNull(7)) {
			nameIt = cursor.getString(7);
		}
	}

	public int getId() {
		return id;
	}


	public int getCountryId() {
		return countryId;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public String getNameEn() {
		return nameEn;
	}

	public String getNameDe() {
		return nameDe;
	}

	public String getNameFr() {
		return nameFr;
	}

	public String getNameIt() {
		return nameIt;
	}

	public String getNameEs() {
		return nameEs;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		State state = (State) o;

		if (id != state.id) return false;
		if (countryId != state.countryId) return false;
		if (abbreviation != null ? !abbreviation.equals(state.abbreviation) : state.abbreviation != null)
			return false;
		if (nameEn != null ? !nameEn.equals(state.nameEn) : state.nameEn != null) return false;
		if (nameDe != null ? !nameDe.equals(state.nameDe) : state.nameDe != null) return false;
		if (nameFr != null ? !nameFr.equals(state.nameFr) : state.nameFr != null) return false;
		if (nameIt != null ? !nameIt.equals(state.nameIt) : state.nameIt != null) return false;
		return nameEs != null ? nameEs.equals(state.nameEs) : state.nameEs == null;

	}

	@Override
	public int hashCode() {
		// Combines the same eight fields as equals with the usual multiply-by-31 scheme, so equal
		// states always hash alike; int overflow simply wraps.
		int result = id;
		result = 31 * result + countryId;
		result = 31 * result + (abbreviation != null ? abbreviation.hashCode() : 0);
		result = 31 * result + (nameEn != null ? nameEn.hashCode() : 0);
		result = 31 * result + (nameDe != null ? nameDe.hashCode() : 0);
		result = 31 * result + (nameFr != null ? nameFr.hashCode() : 0);
		result = 31 * result + (nameIt != null ? nameIt.hashCode() : 0);
		result = 31 * result + (nameEs != null ? nameEs.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "State{" +
				"id=" + id +
				", countryId=" + countryId +
				", abbreviation='" + abbreviation + '\'' +
				", nameEn='" + nameEn + '\'' +
				", nameDe='" + nameDe + '\'' +
				", nameFr='" + nameFr + '\'' +
				", nameIt='" + nameIt + '\'' +
				", nameEs='" + nameEs + '\'' +
				'}';
	}
}
