/*
 * Holds one row of the entities or ips tables, with getIp and setIp sharing the type field so that
 * ips rows keep their address there. It renders itself as an HTML table row or as a tab-separated
 * text line, escaping only the name and type for HTML. Ordering follows the static collateList,
 * which collate() must build from the collate setting before any compareTo call, since the list
 * starts out null.
 */
package com.melroren.robocop;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class Entity implements Serializable, Comparable<Entity>
{
	private static final long serialVersionUID = 1L;
	private String name;
	private String type;
	private Timestamp first;
	private Timestamp last;
	private Integer visits;

	/**
	 * Holds comma-separated field names that collate() reads; null means the default order
	 * type,name,last,visits,first.
	 */
	public static String collate;
	public static List<String> collateList;

	/**
	 * Builds cells for name, type, last as yyMMdd.HH:mm:ss, visits, and first as yyMMdd; first and
	 * last must be non-null or the formatting fails.
	 */
	public String toHTML()
	{
		SimpleDateFormat df = new SimpleDateFormat("yyMMdd.HH:mm:ss");
		SimpleDateFormat since = new SimpleDateFormat("yyMMdd");
		StringBuilder builder = new StringBuilder(2048);
		builder.append("<tr><td style=\"color: #00ff00\">").append(escapeHtml(this.name)).append("</td><td style=\"color: #ff0000\">");
		builder.append(escapeHtml(this.type)).append("</td><td style=\"color: #c0c0c0\">");
		builder.append(df.format(this.last)).append("</td><td style=\"text-align: right;color: #00ffff;\">");
		builder.append(this.visits).append("</td><td style=\"color: #ffff00;\">");				
		builder.append(since.format(this.first)).append("</td></tr>");
		return builder.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities and keeps everything else, so "a<b"
	 * becomes "a&lt;b"; null passes through as null.
	 */
	private static String escapeHtml(String text)
	{
		if (text == null) return null;
		StringBuilder out = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	@Override
	public String toString() 
	{
		SimpleDateFormat df = new SimpleDateFormat("yyMMdd.HH:mm:ss");
		SimpleDateFormat since = new SimpleDateFormat("yyMMdd");
		StringBuilder builder = new StringBuilder(2048);
		// Left-aligns the name in 24 columns and the type in 16 without cutting longer values, and
		// puts a tab after each column.
		builder.append(String.format("%-24s",this.name)).append("\t");
		builder.append(String.format("%-16s",this.type)).append("\t");
		builder.append(df.format(this.last)).append("\t");
		builder.append(this.visits).append("\t");
		builder.append(since.format(this.first));
		return builder.toString();
	}

	public String getName()
	{
		return name;
	}

	public Entity setName(String name)
	{
		this.name = name;
		return this;
	}

	public String getType()
	{
		return type;
	}

	public Entity setType(String type)
	{
		this.type = type;
		return this;
	}

	/**
	 * Reads the type field, which is where rows built from the ips table keep the address.
	 */
	public String getIp()
	{
		return this.type;
	}

	public Entity setIp(String ip)
	{
		this.type = ip;
		return this;
	}

	public Timestamp getFirst()
	{
		return first;
	}

	public Entity setFirst(Timestamp first)
	{
		this.first = first;
		return this;
	}

	public Timestamp getLast()
	{
		return last;
	}

	public Entity setLast(Timestamp last)
	{
		this.last = last;
		return this;
	}

	public Integer getVisits()
	{
		return visits;
	}

	public Entity setVisits(Integer visits)
	{
		this.visits = visits;
		return this;
	}

	// Compares field by field in collateList order; later fields only break ties.
	@Override
	public int compareTo(Entity o)
	{
		// Example with collateList [type, name, ...]: equal types leave 0, so names "a" and "b"
		// decide and the result is negative. Every field named in the list must be non-null on
		// both sides.
		int relation = 0;
        for (String key : collateList)
        {
        	switch (key)
        	{
        		case "type":
        			if (relation == 0) relation = this.getType().compareTo(o.getType());
        			break;
        		case "name":
        			if (relation == 0)relation = this.getName().compareTo(o.getName());
        			break;
        		case "first":
        			if (relation == 0)
        			{
        				if (this.getFirst().after(o.getFirst())) relation = 1;
        				else if (this.getFirst().before(o.getFirst())) relation = -1;
        				else relation = 0;
        			}
        			break;
        		case "last":
        			if (relation == 0)
        			{
        				if (this.getLast().after(o.getLast())) relation = 1;
        				else if (this.getLast().before(o.getLast())) relation = -1;
        				else relation = 0;
        			}
        			break;
        		case "visits":
        			if (relation == 0)
        			{
        				if (this.getVisits().intValue() > o.getVisits().intValue()) relation = 1;
        				else if (this.getVisits().intValue() < o.getVisits().intValue()) relation = -1;
        				else relation = 0;
        			}
        			break;
        	}
        }
        return relation;
	}
	
	// Builds collateList from the comma-separated collate setting, then appends any fields it left out.
	public static void collate()
	{
		String[] defaultFields = {"type","name","first","last","visits"};
        // Example: collate "visits,name" yields [visits, name, type, first, last]; names other
        // than the five fields are kept, but compareTo ignores them.
        collateList = new ArrayList<String>();
		if (collate == null) collate = "type,name,last,visits,first";
		for (String field : collate.split(","))
		{
			collateList.add(field);
		}
		for (String field : defaultFields)
		{
			if (!collateList.contains(field)) collateList.add(field);
		}
		System.out.println(String.format("collateList: %s", collateList));
	}

}
