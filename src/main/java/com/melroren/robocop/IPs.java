/*
 * Tracks visits per address in the ips table, which lives in the same H2 database as entities; a
 * foreign key ties each address by name to an entities row, and deleting that entity deletes its
 * addresses too. Each public call opens a connection with connect(), runs one statement and closes
 * the connection in finally, printing and swallowing any failure. Rows are read back into Entity
 * objects with the address in the type field. The main method offers create, select, delete and
 * reset commands.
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

public class IPs 
{	
	/**
	 * Holds the connection of the running call; nested calls that connect replace and close it, so
	 * they must finish before the caller connects, and connect() sets it only after the table
	 * creation it nests.
	 */
	private Connection con;
	
	/**
	 * "select" prints every row through Entity.toString, and "reset" without an address resets all
	 * rows; other or incomplete commands do nothing.
	 */
	public static void main(String[] args) 
	{
		IPs meter = new IPs();
		if (args.length >= 1)
		{
			switch (args[0])
			{
				case "create":
					meter.createTable();
					break;
				case "select":
					List<Entity> entities = meter.selectIps();
					for (Entity entity : entities)
					{
						System.out.println(entity.toString());
					}
					break;
				case "delete":
					if (args.length >= 2) meter.deleteIp(args[1]);
					break;
				case "reset":
					if (args.length >= 2) meter.resetIp(args[1]);
					else meter.resetIp(null);
					break;
			}
		}
	}
	
	public Connection connect()
	{
		try
		{
			// Checked before connecting, since opening the H2 database creates this file; a
			// missing file means the tables are created here, entities first because the ips table's
			// foreign key references it.
			File melrorenFile = new File(String.format("%s/conf/melroren.mv.db",System.getenv("CATALINA_HOME")));
			boolean exists = melrorenFile.exists();
			Class.forName("org.h2.Driver");
			Connection connection = DriverManager.getConnection(String.format("jdbc:h2:%s/conf/melroren",System.getenv("CATALINA_HOME")));
			if (!exists)
			{
				Entities entities = new Entities();
				entities.createTable();
				createTable();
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
	 * A new address is inserted under the given name with visits 1, while a known address only has
	 * last and visits changed, and the name argument is not applied. The name must already exist
	 * in entities, or the foreign key rejects the insert and the error is only printed.
	 */
	public void insertIp(String name, String ip) 
	{
		PreparedStatement insertIp = null;
		// The lookup runs before connect() because selectIp closes the shared connection when it
		// finishes.
		Entity entity = selectIp(ip);
		try 
		{
			if (entity == null)
			{
				insertIp = connect().prepareStatement("insert into ips (name,ip,first,last,visits) values (?,?,?,?,?);");
				insertIp.setString(1,name);
				insertIp.setString(2,ip);
				insertIp.setTimestamp(3,new Timestamp(System.currentTimeMillis()));
				insertIp.setTimestamp(4,new Timestamp(System.currentTimeMillis()));
				insertIp.setInt(5,1);
			}
			else
			{
				insertIp = connect().prepareStatement("update ips set last = ?, visits = visits + 1 where ip = ?;");
				insertIp.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
				insertIp.setString(2,ip);
			}
			insertIp.execute();
		}
		catch (Throwable t) { t.printStackTrace(); }
		finally
		{
			if (insertIp != null) try { insertIp.close(); } catch(SQLException e) { }
			disconnect();
		}
	}
	
	/**
	 * Sets first and last to now and visits to 0 for the given address, or for all rows when ip is
	 * null.
	 */
	public void resetIp(String ip) 
	{
		PreparedStatement updateIp = null;
		try 
		{
			if (ip == null)
			{
				updateIp = connect().prepareStatement("update ips set first = ?, last = ?, visits = 0;");
				updateIp.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
				updateIp.setTimestamp(2,new Timestamp(System.currentTimeMillis()));
			}
			else
			{
				updateIp = connect().prepareStatement("update ips set first = ?, last = ?, visits = 0 where ip = ?;");
				updateIp.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
				updateIp.setTimestamp(2,new Timestamp(System.currentTimeMillis()));
				updateIp.setString(3,ip);
			}
			updateIp.execute();
		}
		catch (Throwable t) { t.printStackTrace(); }
		finally
		{
			if (updateIp != null) try { updateIp.close(); } catch(SQLException e) { }
			disconnect();
		}
	}
	
	/**
	 * Returns null when the address is absent or the query fails; ip is the primary key, so at
	 * most one row matches.
	 */
	public Entity selectIp(String ip)
	{
		Entity entity = null;
		PreparedStatement selectIp = null;
		ResultSet results = null;
		try 
		{
			selectIp = connect().prepareStatement("select * from ips where ip = ?;");
			selectIp.setString(1,ip);
			results = selectIp.executeQuery();
			while (results.next())
			{
				entity = new Entity()
					.setName(results.getString("name"))
					.setType(results.getString("ip"))
					.setFirst(results.getTimestamp("first"))
					.setLast(results.getTimestamp("last"))
					.setVisits(results.getInt("visits"));
			}
		}
		catch (Throwable t) { t.printStackTrace(); }
		finally
		{
			if (results != null) try { results.close(); } catch(SQLException e) { }
			if (selectIp != null) try { selectIp.close(); } catch(SQLException e) { }
			disconnect();
		}
		return entity;
	}
	
	public List<Entity> selectIps()
	{
		List<Entity> entities = new ArrayList<Entity>();
		PreparedStatement selectIps = null;
		ResultSet results = null;
		try 
		{
			// Orders rows by owning name, then by address.
			selectIps = connect().prepareStatement("select * from ips order by name,ip;");
			results = selectIps.executeQuery();
			while (results.next())
			{
				entities.add(new Entity()
					.setName(results.getString("name"))
					.setType(results.getString("ip"))
					.setFirst(results.getTimestamp("first"))
					.setLast(results.getTimestamp("last"))
					.setVisits(results.getInt("visits")));
			}
		}
		catch (Throwable t) { t.printStackTrace(); }
		finally
		{
			if (results != null) try { results.close(); } catch(SQLException e) { }
			if (selectIps != null) try { selectIps.close(); } catch(SQLException e) { }
			disconnect();
		}
		return entities;
	}
	
	public void deleteIp(String ip)
	{
		PreparedStatement deleteIp = null;
		try 
		{
			deleteIp = connect().prepareStatement("delete from ips where ip = ?;");
			deleteIp.setString(1,ip);
			deleteIp.execute();
		}
		catch (Throwable t) { t.printStackTrace(); }
		finally
		{
			if (deleteIp != null) try { deleteIp.close(); } catch(SQLException e) { }
			disconnect();
		}
	}
	
	public void createTable()
	{
		PreparedStatement createTable = null;
		try 
		{
			// Makes ip a primary key of up to 45 characters, the longest IPv6 text; on delete cascade
			// removes an entity's addresses when its entities row is deleted.
			createTable = connect().prepareStatement("create table ips (ip varchar(45) primary key,name varchar(128),first timestamp,last timestamp,visits integer,foreign key (name) references entities(name) on delete cascade);");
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
