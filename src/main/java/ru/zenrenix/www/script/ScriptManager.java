/*
 * Parses a packed script image into four parts: program bytes, an initial integer stack, a string
 * table and a table of named entry points. It then installs those parts into one ScriptVM and runs
 * a named procedure. loadScript fills these fields and runVM reads them, so a run before any load
 * uses empty tables. clearInfo drops the loaded parts and can also empty the lists in the
 * repository given to setListRepository.
 */
package ru.zenrenix.www.script;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.IExtReadWriterVM;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class ScriptManager {
	/**
	 * Created once in the constructor and reused by every runVM call.
	 */
	private ScriptVM SVM;

	private byte[] curInitProgrm;
	private int[] curInitStack;
	private ArrayList<String> curInitStrings;
	private ArrayList<ScriptVM.Proc> curProcTable;
	private VMListRepository listRepository;

	public ScriptManager() {
		SVM = null;
		curInitProgrm = new byte[0];
		curInitStack = new int[0];
		curInitStrings = new ArrayList<String>();
		curProcTable = new ArrayList<ScriptVM.Proc>();
		SVM = new ScriptVM();
	}

	public void setExtReadWriter(IExtReadWriterVM ext) {
		SVM.SetExtReadWriter(ext);
	}

	/** The lists the loaded script keeps between runs (and between app starts). */
	public void setListRepository(VMListRepository repository) {
		listRepository = repository;
	}

	/** A script is loaded: the taximeter log is then kept and sent with the order. */
	public boolean isUseTaximeterLog() {
		// A program of zero or one byte counts as no script; loadScript uses the same test for its
		// warning.
		return curInitProgrm.length > 1;
	}

	@SuppressWarnings("serial")
	private class ExecCorruptedException extends Exception {

		ExecCorruptedException(String str) {
			super(str);
		}
	}

	private void checkLen(int need, int offset, int size)
			throws ExecCorruptedException {
		// Rejects a negative need, as from a length field with its top bit set, and any need past
		// the buffer end: with size 10 and offset 6, a need of 8 exceeds the 4 bytes left and
		// throws.
		if (need < 0 || need > (size - offset))
			throw new ExecCorruptedException("offset:" + offset + "_need:"
					+ need + "_size:" + size);
	}

	/**
	 * Corrupt images are logged and shown as a toast instead of being thrown. The second warning
	 * also appears after an unsupported version or an image with no program section, since both
	 * leave the program empty.
	 */
	public void loadScript(byte[] exec, String encoding) {
		try {
			unpackExec(exec, encoding);
		} catch (ExecCorruptedException e) {
			Logger.error(e);
			Core.showToast(R.string.err_load_exec_tariff);
		}

		if (curInitProgrm.length <= 1)
			Core.showToast(R.string.warn_not_exec_tariff);
	}

	// Format: version (4 bytes), then sections of an 8-char name followed by a
	// 4-byte length and the section data.
	private void unpackExec(byte[] buf, String encoding)
			throws ExecCorruptedException {
		// Resetting first means any section absent from this image stays empty rather than keeping
		// the previous script's data.
		curInitProgrm = new byte[0];
		curInitStack = new int[0];
		curInitStrings = new ArrayList<String>();
		curProcTable = new ArrayList<ScriptVM.Proc>();

		int offset = 0;
		int size = buf.length;

		checkLen(4, offset, size);
		int version = Utils.ByteaToInt(buf, offset);
		offset += 4;
		// An unsupported version only shows a toast and returns, leaving every section empty.
		if (version != 1) {
			Core.showToast(R.string.err_not_supported_version_script);
		} else {
			// Sections may come in any order. A repeated program or stack section replaces the
			// earlier one, while repeated strings or export sections append to their lists.
			while (offset < size) {
				checkLen(8, offset, size);
				String nameSec = Utils.ByteaToString(buf, offset, 8, encoding);
				offset += 8;

				// Section names are space-padded to 8 characters and compared ignoring case.
				if (nameSec.equalsIgnoreCase("program ")) {
					checkLen(4, offset, size);
					int count = Utils.ByteaToInt(buf, offset);
					offset += 4;

					checkLen(count, offset, size);
					curInitProgrm = new byte[count];
					System.arraycopy(buf, offset, curInitProgrm, 0, count);
					offset += count;

				} else if (nameSec.equalsIgnoreCase("stack   ")) {
					checkLen(4, offset, size);
					int count = Utils.ByteaToInt(buf, offset);
					offset += 4;

					// The byte count must be a whole number of 32-bit values; for example, 12
					// bytes gives 3 stack entries.
					if (count % 4 != 0)
						throw new ExecCorruptedException(offset + "");

					checkLen(count, offset, size);
					curInitStack = new int[count / 4];
					// little-endian 32-bit values
					for (int i = 0; i < (count / 4); i++) {
						curInitStack[i] = buf[offset++] & 0xFF
								| (buf[offset++] & 0xFF) << 8
								| (buf[offset++] & 0xFF) << 16
								| (buf[offset++] & 0xFF) << 24;
					}

				} else if (nameSec.equalsIgnoreCase("strings ")) {
					checkLen(4, offset, size);
					int count = Utils.ByteaToInt(buf, offset);
					offset += 4;

					checkLen(count, offset, size);
					int end = offset + count;
					// Each entry is a 4-byte length followed by that many bytes, always decoded as
					// Cp1251. The encoding argument only decodes section names.
					while (offset < end) {
						checkLen(4, offset, size);
						count = Utils.ByteaToInt(buf, offset);
						offset += 4;
						checkLen(count, offset, size);
						curInitStrings.add(Utils.ByteaToString(buf, offset,
								count, "Cp1251"));
						offset += count;
					}

				} else if (nameSec.equalsIgnoreCase("export  ")) {
					checkLen(4, offset, size);
					int count = Utils.ByteaToInt(buf, offset);
					offset += 4;

					checkLen(count, offset, size);
					int end = offset + count;
					while (offset < end) {
						// Each export entry is a 4-byte address, a 4-byte name length and the name
						// bytes.
						ScriptVM.Proc p = new ScriptVM.Proc();

						checkLen(4, offset, size);
						p.addr = Utils.ByteaToInt(buf, offset);
						offset += 4;
						checkLen(4, offset, size);
						count = Utils.ByteaToInt(buf, offset);
						offset += 4;
						checkLen(count, offset, size);
						p.name = Utils.ByteaToString(buf, offset, count,
								"Cp1251");
						offset += count;

						curProcTable.add(p);
					}

				} else
					throw new ExecCorruptedException("offset:" + offset);
			}
		}
	}

	public void runVM(String procName) {
		// The current sections are installed on every call, before reset and run, so a newly
		// loaded or cleared script takes effect on the next run.
		SVM.setProgrm(curInitProgrm);
		SVM.setStack(curInitStack);
		SVM.setStrings(curInitStrings);
		SVM.setProcTable(curProcTable);
		SVM.reset();
		SVM.run(procName);
	}

	/**
	 * Leaves the VM and the list repository untouched; afterwards isUseTaximeterLog returns false.
	 */
	public void clearInfo() {
		curInitProgrm = new byte[0];
		curInitStack = new int[0];
		curInitStrings = new ArrayList<String>();
		curProcTable = new ArrayList<ScriptVM.Proc>();
	}

	/** Also empties the script's lists when clearLists is set. */
	public void clearInfo(boolean clearLists) {
		clearInfo();
		// With no repository set, only the script sections are cleared.
		if (clearLists && listRepository != null)
			listRepository.clearAllLists();
	}
}
