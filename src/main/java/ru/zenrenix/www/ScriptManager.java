/*
 * Parses a packed script image into a program byte array, an initial int stack, a string table and
 * an exported-procedure table, all held in static fields, then hands them to ScriptVM on runVM.
 * loadScript must come before runVM for a run to use new tables, and clearInfo empties them. Parse
 * errors end in a toast, not an exception to the caller.
 */
package ru.zenrenix.www;

import java.util.ArrayList;

import ru.zenrenix.www.utils.Utils;

public class ScriptManager
{
	
	
	private static byte[] curInitProgrm = new byte[0];
	private static int[] curInitStack = new int[0];
	private static ArrayList <String> curInitStrings = new ArrayList <String> ( );
	private static ArrayList<ScriptVM.Proc> curProcTable = new ArrayList<ScriptVM.Proc> ( );

	private static class ExecCorruptedException extends Exception { public ExecCorruptedException ( String s ) { super ( s ); } }

	/**
	 * Throws with lpPos as the message when len is negative or runs past the end; with execLen 20
	 * and lpPos 16, only 0 to 4 pass.
	 */
	private static void checkLen (int len, int lpPos, int execLen) throws ExecCorruptedException
	{
		if (len < 0 || len > execLen - lpPos)
		{
			throw new ExecCorruptedException ("" + lpPos);
		}
	}

	public static void clearInfo ()
	{
		curInitProgrm = new byte [] {};
		curInitStack = new int [] {};
		curInitStrings = new ArrayList <String> ( );
		curProcTable = new ArrayList<ScriptVM.Proc> ( );
	}

	/**
	 * Expects a 4-byte version and, for version 1, sections that each hold an 8-byte space-padded
	 * name, a 4-byte length and a body. An unknown name throws, and sections read before a throw
	 * stay in the fields.
	 */
	private static void unpackExec(byte [] exec) throws ExecCorruptedException
	{
		 curInitProgrm = new byte [] {};
		 curInitStack = new int [] {};
		 curInitStrings = new ArrayList <String> ( );
		 curProcTable = new ArrayList<ScriptVM.Proc> ( );

		int pos = 0;
		int len = exec.length;
		String nameSec;
		ScriptVM.Proc proc;

		checkLen (4, pos, len);
		int version = Utils.ByteaToInt(exec,pos);
		pos += 4;
		if (version == 1)
		{
			while (pos < len)
			{
				checkLen(8, pos, len);
				nameSec = Utils.Bytea1251ToString(exec, pos, 8);
				pos += 8;
				if (nameSec.equalsIgnoreCase("program "))
				{
					checkLen(4, pos, len);
					int prgLen = Utils.ByteaToInt(exec, pos);
					pos += 4;
					checkLen(prgLen, pos, len);
					curInitProgrm = new byte[prgLen];
					System.arraycopy(exec, pos, curInitProgrm, 0, prgLen);
					pos += prgLen;
				}
				else if (nameSec.equalsIgnoreCase("stack   "))
				{
					checkLen(4, pos, len);
					int stackLen = Utils.ByteaToInt(exec, pos);
					pos += 4;
					if (stackLen % 4 != 0) throw new ExecCorruptedException ("" + pos);
					checkLen(stackLen, pos, len);
					// Each entry takes four bytes, so a length of 12 gives 3 ints.
					curInitStack = new int[stackLen / 4];
					// little-endian 32-bit values
					for (int i = 0; i < stackLen / 4; i++)
					{
						curInitStack[i] = (exec[pos++] & 0xFF)
								| ((exec[pos++] & 0xFF) << 8)
								| ((exec[pos++] & 0xFF) << 16) | ((exec[pos++] & 0xFF) << 24);
					}
				}
				else if (nameSec.equalsIgnoreCase("strings "))
				{
					checkLen(4, pos, len);
					int strCount = Utils.ByteaToInt(exec, pos);
					pos += 4;
					// strCount is the section's byte length, not a count: each entry is a 4-byte
					// length plus its bytes, so 10 bytes hold one 6-byte string.
					checkLen(strCount, pos, len);
					for (strCount += pos; pos < strCount;)
					{
						checkLen (4, pos, len);
						int strLen = Utils.ByteaToInt(exec, pos);
						pos += 4;
						checkLen(strLen, pos, len);
						curInitStrings.add(Utils.Bytea1251ToString(exec, pos, strLen));
						pos += strLen;
					}
				}
				else if (nameSec.equalsIgnoreCase("export  "))
				{
					checkLen(4, pos, len);
					int procLen = Utils.ByteaToInt(exec, pos);
					pos += 4;
					checkLen(procLen, pos, len);
					// Each entry is a 4-byte addr, a 4-byte name length and the name.
					for (procLen += pos; pos < procLen;)
					{
						proc = new ScriptVM.Proc ();
						checkLen(4, pos, len);
						proc.addr = Utils.ByteaToInt(exec, pos);
						pos += 4;
						checkLen(4, pos, len);
						int nameLen = Utils.ByteaToInt(exec, pos);
						pos += 4;
						checkLen(nameLen, pos, len);
						proc.name = Utils.Bytea1251ToString(exec, pos, nameLen);
						pos += nameLen;
						curProcTable.add(proc);
					}
				}
				else throw new ExecCorruptedException("" + pos);
			}
		}
		else
		{
			Core.showToast(R.string.err_not_supported_version_script);
		}
	}

	public static void runVM (String procKey)
	{
		// Installs the stored tables in ScriptVM before reset and run, so procKey runs against
		// what loadScript last parsed.
		ScriptVM.setProgrm(curInitProgrm);
		ScriptVM.setStack(curInitStack);
		ScriptVM.setStrings(curInitStrings);
		ScriptVM.setProcTable(curProcTable);
		ScriptVM.reset();
		ScriptVM.run(procKey);
	}

	public static void loadScript (byte [] exec)
	{
		try
		{
			unpackExec (exec);
		}
		catch (ExecCorruptedException e)
		{
			Core.showToast(R.string.err_load_exec_tariff);
		}
		// Also reached after a failed or unsupported parse that read no program section, so both
		// toasts can show.
		if (curInitProgrm.length <= 1)
		{	//Пустой сценарий
			Core.showToast(R.string.warn_not_exec_tariff);
		}
	}

	public static void SetExtReadWriter (IExtReadWriterVM e) { ScriptVM.SetExtReadWriter ( e ); }

	/**
	 * Passed to ScriptVM to read and write values by section and key, as string, int or float.
	 */
	public static interface IExtReadWriterVM
	{
		public String onReadS (String section, String key);
		public int onReadI (String section, String key);
		public float onReadF (String section, String key);
		public void onWriteS (String section, String key, String val);
		public void onWriteI (String section, String key, int val);
		public void onWriteF (String section, String key, float val);
	}
}
