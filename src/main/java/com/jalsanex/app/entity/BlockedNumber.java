/*
 * Immutable holder for one stored blocked row: its id, display name, number and URI string, each
 * set once by the constructor and only read back through getters.
 */
package com.jalsanex.app.entity;

/**
 * A stored blocked number with the contact it matched, if any.
 */
public class BlockedNumber
{
	private long id;
	private String displayName;
	private String number;
	private String uri;

	public BlockedNumber(long id, String displayName, String number, String uri)
	{
		this.id = id;
		this.displayName = displayName;
		this.number = number;
		this.uri = uri;
	}

	public long getId()
	{
		return id;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getNumber()
	{
		return number;
	}

	public String getUri()
	{
		return uri;
	}
}
