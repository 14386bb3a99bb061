/*
 * Fragment holding an LRU cache of front and back check images, kept as bytes and keyed by
 * transaction id, with a capacity of 8. Two maps are kept in step: m_idMap maps id to images and
 * m_numberMap maps a usage number to id. Each get or add gives the entry the next value of an
 * increasing counter. Because SparseLongArray keeps its keys sorted, the first entry of
 * m_numberMap is the least recently used and is evicted when the cache is full. Both maps are
 * cleared on destroy.
 */
package com.lannelor.activity.ibkey.directdebit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.LongSparseArray;
import android.util.SparseLongArray;

import androidx.fragment.app.Fragment;

public class ImageFragment extends Fragment {

	/**
	 * LRU cache with fixed capacity.
	 * This class ensures that the capacity never exceeds the maximum.
	 * However the size will only reach the maximum capacity when
	 * elements are added.
	 */
	SparseLongArray m_numberMap;
	LongSparseArray<CheckImages> m_idMap;

	private final int m_capacity = 8;
	/**
	 * Starting at Integer.MIN_VALUE gives the whole int range of increasing usage numbers.
	 */
	private int m_number = Integer.MIN_VALUE;

	public static class CheckImages implements Parcelable {
		public final byte[] m_front;
		public final byte[] m_back;

		/**
		 * The entry's current key in m_numberMap. It is not written to the parcel, so an
		 * unparcelled instance starts at 0 until it is added.
		 */
		public int m_number;

		public Bitmap getFront() {
			return createBitmap(m_front);
		}

		public CheckImages(final byte[] front, final byte[] back) {
			m_front = front;
			m_back = back;
		}

		/**
		 * Reads must follow the same order as writeToParcel: front, then back.
		 */
		public CheckImages(final Parcel in) {
			m_front = in.createByteArray();
			m_back = in.createByteArray();
		}

		/**
		 * Returns null when there are no bytes; decodeByteArray also returns null for bytes it
		 * cannot decode.
		 */
		public final Bitmap createBitmap(final byte[] image) {
			if(image != null) {
				return BitmapFactory.decodeByteArray(image, 0, image.length);
			}
			else {
				return null;
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel out, final int flags) {
			out.writeByteArray(m_front);
			out.writeByteArray(m_back);
		}

		public static final Creator<CheckImages> CREATOR = new Creator<CheckImages>() {
			public CheckImages createFromParcel(final Parcel in) {
				return new CheckImages(in);
			}

			public CheckImages[] newArray(final int size) {
				return new CheckImages[size];
			}
		};
	}

	public ImageFragment() {
		m_idMap = new LongSparseArray<>(m_capacity);
		m_numberMap = new SparseLongArray(m_capacity);
	}

	@Override
	public void onDestroy() {

		m_idMap.clear();
		m_numberMap.clear();

		super.onDestroy();
	}

	public CheckImages getCheckImages(final long transactionId) {

		final CheckImages checkImages = m_idMap.get(transactionId);

		if(checkImages != null) {
			// update the LRU
			m_numberMap.delete(checkImages.m_number);

			checkImages.m_number = m_number++;
			// append is cheap here because the new number is larger than every existing key.
			m_numberMap.append(checkImages.m_number, transactionId);
		}

		return checkImages;
	}

	public void addCheckImages(final CheckImages checkImages, final long transactionId) {
		// The new entry gets its number first; any old entry for the same id has its number
		// removed below.
		checkImages.m_number = m_number++;
		final CheckImages oldCheckImages = m_idMap.get(transactionId);

		if(oldCheckImages != null) {
			m_numberMap.delete(oldCheckImages.m_number);

		}
		else if(m_numberMap.size() >= m_capacity) {
			final long id = m_numberMap.valueAt(0);
			m_numberMap.removeAt(0);
			m_idMap.delete(id);
		}

		m_numberMap.append(checkImages.m_number, transactionId);
		// put replaces any earlier images stored for the same id.
		m_idMap.put(transactionId, checkImages);
	}
}
