/*
 * Runs a callback on each element of an ORMLite foreign collection and closes the iterator once it
 * is opened. Any exception from iteration or from the callback is printed and ends the loop early.
 */
package com.telrofen.datos;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.telrofen.utils.Callback;

public class DatabaseUtils {
	public static <T> void iterarCollecion(ForeignCollection<T> collection, Callback<? super T> callback) {
		// A null collection does nothing.
		if (collection != null) {
			CloseableIterator<T> iterator = null;
			try {
				iterator = collection.closeableIterator();
				while (iterator.hasNext()) {
					callback.callback(iterator.next());
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally
			{
				if (iterator != null) {
					try {
						iterator.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
