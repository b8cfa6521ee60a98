/*
 * Base class for ORMLite entities. Each instance looks up its own DAO from the shared
 * DatabaseHelper when it is constructed. It then offers createOrUpdate, equality by id, a helper
 * that deletes child collections through each child's borrar, and a refresh that logs failures
 * instead of throwing them.
 */
package com.telrofen.datos;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.telrofen.Configuracion;

import java.sql.SQLException;

public abstract class DaoEnabledPlus<T, ID> extends BaseDaoEnabled<T, ID>
{
	public DaoEnabledPlus()
	{
		super();
		
		try {
			// Uses the runtime subclass as the entity class. If the lookup fails, the error is
			// printed and dao stays unset.
			this.dao = DatabaseHelper.sharedHelper().getDao((Class<T>) this.getClass());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public abstract ID getId();
	
	public Dao.CreateOrUpdateStatus createOrUpdate() throws SQLException {
		return dao.createOrUpdate((T)this);
	}
	
	@Override
	public boolean equals(final Object obj)
	{
		if (obj == null || obj.getClass() != getClass()) return false;
		if (obj == this) return true;
		if (!getId().equals(((DaoEnabledPlus) obj).getId())) return false;
		
		return true;
	}
	
	public abstract void borrar() throws SQLException;
	
	protected void borrarLista(ForeignCollection<? extends DaoEnabledPlus<?, ?>> lista) {
		CloseableIterator<? extends DaoEnabledPlus<?, ?>> iterator = lista.closeableIterator();
		
		try {
	    while (iterator.hasNext()) {
	      DaoEnabledPlus<?, ?> process = iterator.next();
	      // The first SQLException ends the loop, so later children are not deleted.
	      process.borrar();
	    }
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
	    // close it at the end to close underlying SQL statement
	    iterator.closeQuietly();
		}
	}
	
	@Override
	public int refresh()
	{
		try {
			return super.refresh();
		} catch (SQLException e) {
			Configuracion.v("Error de refresh " + e.getLocalizedMessage());
			// A failed refresh is logged and returns 0, the same result as no rows updated.
			return 0;
		}
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " " + this.getId();
	}

}
