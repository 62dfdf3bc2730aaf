/*
 * Reads dashboard module rows through an ORMLite DAO, sorted by their stored position, either all
 * of them or only those flagged visible. newInstance builds a list whose constructor fetches the
 * DAO into a static field shared by every instance, and both query methods then use that field. An
 * SQLException during a query is printed, and the method returns null instead of a list.
 */
package com.solvobex.nimbus.dashboard.database;

import android.util.Log;

import app.database.ModulesDatabaseHelper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class DashboardModuleList extends ModuleList<DashboardModule>{

	/**
	 * Shared across instances; each construction reassigns it, and it is left as it was if the
	 * helper throws.
	 */
	private static Dao<DashboardModule, Integer> mDao;	

	DashboardModuleList() {

		try {
			mDao = ModulesDatabaseHelper.getInstance().getDao(DashboardModule.class);
		} catch (SQLException e) {
			Log.e(ModulesDatabaseHelper.class.getName(), " SQL Exception ", e);
		}
	}

	public static DashboardModuleList newInstance() {
		return new DashboardModuleList();
	}

	/**
	 * It Returns all DashboardModules in the database 
	 * @return List of all DashboardModules on the table
	 */
	public List<DashboardModule> getAllModules() {

		List<DashboardModule> list = null;

		try {
			QueryBuilder<DashboardModule, Integer> qBuilder = mDao.queryBuilder();
			qBuilder.orderBy(Module.COLPosition, true);

			PreparedQuery<DashboardModule> query = qBuilder.prepare();

			list = mDao.query(query);

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return list;
	}
	
	@Override
	public List<DashboardModule> getEntries() {
		return super.getEntries();
	}

	/**
	 * It returns Only Modules that are visible
	 * @return List of Visible DashboardModules
	 */
	public List<DashboardModule> getVisibleModules() {

		List<DashboardModule> list = null;

		try {
			QueryBuilder<DashboardModule, Integer> qBuilder = mDao.queryBuilder();
			// Same ascending position order as getAllModules, keeping only rows whose visible flag
			// is stored as true.
			Where<DashboardModule, Integer> where = qBuilder
					.orderBy(Module.COLPosition, true)
					.where()
					.eq(Module.COLIsVisible, true);

			PreparedQuery<DashboardModule> query = where.prepare();

			list = mDao.query(query);

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return list;
	}
}
