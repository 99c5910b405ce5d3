/*
 * Keeps a visit count per named entity in an H2 database under CATALINA_HOME/conf, in a table
 * keyed by name with a type, first and last timestamps and a visit count. Every public method
 * opens its own connection through connect() and closes it with disconnect() in finally, so the
 * shared con field holds the connection of whichever call is running. Failures of any kind are
 * printed and swallowed, so reads return null or a partly filled list. The main method offers a
 * command line for deleting one row or resetting one or all rows.
 */
package com.melroren.robocop;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class Entities
{	
	/**
	 * Each connect() overwrites this field and disconnect() closes it, so a nested call that
	 * connects and disconnects replaces it; connect() sets it only after the table creation it
	 * nests, and callers finish such calls before opening their own connection.
	 */
	private Connection con;
	
	/**
	 * Accepts "delete <name>" or "reset [name]", where reset without a name resets every row;
	 * unknown or incomplete commands do nothing.
	 */
	public static void main(String[] args) 
	{
		Entities meter = new Entities();
		if (args.length >= 1)
		{
			switch (args[0])
			{
				case "delete":
					if (args.length >= 2) meter.deleteEntity(args[1]);
					break;
				case "reset":
					if (args.length >= 2) meter.resetEntity(args[1]);
					else meter.resetEntity(null);
					break;
			}
		}
	}
	
	public Connection connect()
	{
		try
		{
			// The file check runs before getConnection because opening the H2 database creates the
			// file, and a missing file means both tables still need creating.
			File melrorenFile = new File(String.format("%s/conf/melroren.mv.db",System.getenv("CATALINA_HOME")));
			boolean exists = melrorenFile.exists();
			Class.forName("org.h2.Driver");
			Connection connection = DriverManager.getConnection(String.format("jdbc:h2:%s/conf/melroren",System.getenv("CATALINA_HOME")));
			if (!exists)
			{
				// The entities table is created first because the ips table's foreign key
				// references it.
				createTable();
				IPs ips = new IPs();
				ips.createTable();
			}
			con = connection;
			return con;
		}
		catch (Throwable t) { t.printStackTrace(); }
		return null;
	}
	
	public void disconnect()
	{
		if (con != null)
		{
			try { con.close(); } catch (SQLException sqle) { sqle.printStackTrace(); }
		}
	}
	
	/**
	 * Records a visit: a new name gets a row with first and last set to now and visits 1, while a
	 * known name only moves last to now and adds one to visits, leaving its type unchanged.
	 */
	public void insertEntity(String name, String type) 
	{
		PreparedStatement insertEntity = null;
		// The lookup runs before connect() because selectEntity closes the shared connection when
		// it finishes.
		Entity entity = selectEntity(name);
		try 
		{
			if (entity == null)
			{
				insertEntity = connect().prepareStatement("insert into entities (name,type,first,last,visits) values (?,?,?,?,?);");
				insertEntity.setString(1,name);
				insertEntity.setString(2,type);
				insertEntity.setTimestamp(3,new Timestamp(System.currentTimeMillis()));
				insertEntity.setTimestamp(4,new Timestamp(System.currentTimeMillis()));
				insertEntity.setInt(5,1);
			}
			else
			{
				insertEntity = connect().prepareStatement("update entities set last = ?, visits = visits + 1 where name = ?;");
				insertEntity.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
				insertEntity.setString(2,name);
			}
			insertEntity.execute();
		}
		catch (Throwable t) { t.printStackTrace(); }
		finally
		{
			if (insertEntity != null) try { insertEntity.close(); } catch(SQLException e) { }
			disconnect();
		}
	}
	
	/**
	 * Sets first and last to now and visits to 0 for the named row, or for every row when name is
	 * null.
	 */
	public void resetEntity(String name) 
	{
		PreparedStatement updateEntity = null;
		try 
		{
			if (name == null)
			{
				updateEntity = connect().prepareStatement("update entities set first = ?, last = ?, visits = 0;");
				updateEntity.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
				updateEntity.setTimestamp(2,new Timestamp(System.currentTimeMillis()));
			}
			else
			{
				updateEntity = connect().prepareStatement("update entities set first = ?, last = ?, visits = 0 where name = ?;");
				updateEntity.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
				updateEntity.setTimestamp(2,new Timestamp(System.currentTimeMillis()));
				updateEntity.setString(3,name);
			}
			updateEntity.execute();
		}
		catch (Throwable t) { t.printStackTrace(); }
		finally
		{
			if (updateEntity != null) try { updateEntity.close(); } catch(SQLException e) { }
			disconnect();
		}
	}
	
	/**
	 * Returns the row for the name, or null when none exists or the query fails; name is the
	 * primary key, so the loop sees at most one row.
	 */
	public Entity selectEntity(String name)
	{
		Entity entity = null;
		PreparedStatement selectEntity = null;
		ResultSet results = null;
		try 
		{
			selectEntity = connect().prepareStatement("select * from entities where name = ?;");
			selectEntity.setString(1,name);
			results = selectEntity.executeQuery();
			while (results.next())
			{
				entity = new Entity()
					.setName(results.getString("name"))
					.setType(results.getString("type"))
					.setFirst(results.getTimestamp("first"))
					.setLast(results.getTimestamp("last"))
					.setVisits(results.getInt("visits"));
			}
		}
		catch (Throwable t) { t.printStackTrace(); }
		finally
		{
			if (results != null) try { results.close(); } catch(SQLException e) { }
			if (selectEntity != null) try { selectEntity.close(); } catch(SQLException e) { }
			disconnect();
		}
		return entity;
	}
	
	/**
	 * Rows come back ordered by type, then name; if the query fails, the list holds whatever was
	 * read before the error.
	 */
	public List<Entity> selectEntities()
	{
		List<Entity> entities = new ArrayList<Entity>();
		PreparedStatement selectEntities = null;
		ResultSet results = null;
		try 
		{
			selectEntities = connect().prepareStatement("select * from entities order by type,name;");
			results = selectEntities.executeQuery();
			while (results.next())
			{
				entities.add(new Entity()
					.setName(results.getString("name"))
					.setType(results.getString("type"))
					.setFirst(results.getTimestamp("first"))
					.setLast(results.getTimestamp("last"))
					.setVisits(results.getInt("visits")));
			}
		}
		catch (Throwable t) { t.printStackTrace(); }
		finally
		{
			if (results != null) try { results.close(); } catch(SQLException e) { }
			if (selectEntities != null) try { selectEntities.close(); } catch(SQLException e) { }
			disconnect();
		}
		return entities;
	}
	
	public void deleteEntity(String name)
	{
		PreparedStatement deleteEntity = null;
		try 
		{
			deleteEntity = connect().prepareStatement("delete from entities where name = ?;");
			deleteEntity.setString(1,name);
			deleteEntity.execute();
		}
		catch (Throwable t) { t.printStackTrace(); }
		finally
		{
			if (deleteEntity != null) try { deleteEntity.close(); } catch(SQLException e) { }
			disconnect();
		}
	}
	
	/**
	 * Makes name a primary key of up to 128 characters and limits type to 8; running this when the
	 * table exists fails, and the error is only printed.
	 */
	public void createTable()
	{
		PreparedStatement createTable = null;
		try 
		{
			createTable = connect().prepareStatement("create table entities (name varchar(128) primary key,type varchar(8),first timestamp,last timestamp,visits integer);");
			createTable.execute();
		}
		catch (Throwable t) { t.printStackTrace(); }
		finally
		{
			if (createTable != null) try { createTable.close(); } catch(SQLException e) { }
			disconnect();
		}
	}
	
}
