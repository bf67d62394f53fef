package ru.zenrenix.www.misc;

/**
 * Access to the client's name for one client group.
 */
public class ClientGroupsAccess {
	/**
	 * The group that both access stages below apply to.
	 */
	public int clientGroupId;
	public Enums.CommonAccessEnum clientNameAccess;
	public Enums.CommonAccessEnum access;
}
