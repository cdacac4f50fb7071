/*
 * Writes a snapshot of every live JVM thread into an OutputSequence as a nested element tree,
 * using the platform ThreadMXBean. Each thread becomes a thread element with id, name,
 * is-suspended and state attributes. Under it go an optional lock element, a stats element with
 * waits, blocked, cpu and user children, and a stack element holding one element per frame. Names
 * are interned through the query runtime's name table with no namespace, and depth is carried as
 * offsets from the caller's starting level.
 */
package com.drabenix.xquery.module.builtin.support;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class ThreadDump
{
	private final QueryRuntime		m_queryRuntime;

	public ThreadDump(QueryRuntime queryRuntime)
	{
		m_queryRuntime = queryRuntime;
	}

	public void dump(OutputSequence sequence, int level) throws TLException
	{
		ThreadMXBean		bean = ManagementFactory.getThreadMXBean();
		long				threads[] = bean.getAllThreadIds();
		UnsyncStringBuffer	text = new UnsyncStringBuffer();
		QNameTable			nameTable = m_queryRuntime.getNameTable();

		QName				THREAD = nameTable.get(null, "thread"); 
		QName				ID = nameTable.get(null, "id");
		QName				NAME = nameTable.get(null, "name");
		QName				IS_SUSPENDED = nameTable.get(null, "is-suspended");
		QName				STATE = nameTable.get(null, "state");
		QName				LOCK = nameTable.get(null, "lock");
		QName				OWNER = nameTable.get(null, "owner");
		QName				OWNER_ID = nameTable.get(null, "owner-id");
		QName				STATS = nameTable.get(null, "stats");
		QName				WAITS = nameTable.get(null, "waits");
		QName				BLOCKED = nameTable.get(null, "blocked");
		QName				COUNT = nameTable.get(null, "count");
		QName				TIME = nameTable.get(null, "time");
		QName				CPU = nameTable.get(null, "cpu");
		QName				USER = nameTable.get(null, "user");
		QName				STACK = nameTable.get(null, "stack");
		QName				ELEMENT = nameTable.get(null, "element");
		QName				LINE = nameTable.get(null, "line");
		QName				CLASS = nameTable.get(null, "class");
		QName				IS_NATIVE = nameTable.get(null, "is-native");
		QName				FILE = nameTable.get(null, "file");
		QName				METHOD = nameTable.get(null, "method");
		// There is one slot number per node, incremented before every store and never reset
		// between threads; for example, a thread with no lock and one stack frame uses slots 1 to
		// 23, so the next thread's element gets 24.
		int					xsdslot = 0;

		for (int i = 0; i < threads.length; i++)
		{
			long				id = threads[i];
			// Integer.MAX_VALUE asks for the full stack. The bean returns null for a thread that
			// ended after the ids were read, and such threads are skipped without using a slot.
			ThreadInfo			info = bean.getThreadInfo(id, Integer.MAX_VALUE);

			if (info == null) continue;

			xsdslot++;
			// The final flag is false only on thread, stats and stack, the elements that receive
			// child elements; leaf elements and attributes pass true.
			sequence.storeElement(xsdslot, null, THREAD, level, null, false);
				// The single text buffer is cleared before each value, since appending would
				// otherwise concatenate onto the previous attribute's text.
				text.clear();
				text.append(id);
				xsdslot++;
				sequence.storeAttribute(xsdslot, null, ID, text, level + 1, null, null, true);

				text.clear();
				text.append(info.getThreadName());
				xsdslot++;
				sequence.storeAttribute(xsdslot, null, NAME, text, level + 1, null, null, true);

				text.clear();
				text.append(info.isSuspended());
				xsdslot++;
				sequence.storeAttribute(xsdslot, null, IS_SUSPENDED, text, level + 1, null, null, true);

				text.clear();
				text.append(info.getThreadState());
				xsdslot++;
				sequence.storeAttribute(xsdslot, null, STATE, text, level + 1, null, null, true);

				String lockName = info.getLockName();
				String lockOwnerName = info.getLockOwnerName();
				// The lock element appears only when both the lock name and its owner's name are
				// non-empty, so a thread waiting on an unowned lock gets none.
				if (lockName != null && lockName.length() > 0 && lockOwnerName != null && lockOwnerName.length() > 0)
				{
					xsdslot++;
					sequence.storeElement(xsdslot, null, LOCK, level + 1, null, true);
						text.clear();
						text.append(info.getLockName());
						xsdslot++;
						sequence.storeAttribute(xsdslot, null, NAME, text, level + 2, null, null, true);

						text.clear();
						text.append(info.getLockOwnerName());
						xsdslot++;
						sequence.storeAttribute(xsdslot, null, OWNER, text, level + 2, null, null, true);

						text.clear();
						text.append(info.getLockOwnerId());
						xsdslot++;
						sequence.storeAttribute(xsdslot, null, OWNER_ID, text, level + 2, null, null, true);
				}

				xsdslot++;
				sequence.storeElement(xsdslot, null, STATS, level + 1, null, false);
					xsdslot++;
					sequence.storeElement(xsdslot, null, WAITS, level + 2, null, true);
						text.clear();
						// Waited and blocked times are -1 when thread contention monitoring is
						// disabled in the JVM.
						text.append(info.getWaitedCount());
						xsdslot++;
						sequence.storeAttribute(xsdslot, null, COUNT, text, level + 3, null, null, true);

						text.clear();
						text.append(info.getWaitedTime());
						xsdslot++;
						sequence.storeAttribute(xsdslot, null, TIME, text, level + 3, null, null, true);

					xsdslot++;
					sequence.storeElement(xsdslot, null, BLOCKED, level + 2, null, true);
						text.clear();
						text.append(info.getBlockedCount());
						xsdslot++;
						sequence.storeAttribute(xsdslot, null, COUNT, text, level + 3, null, null, true);

						text.clear();
						text.append(info.getBlockedTime());
						xsdslot++;
						sequence.storeAttribute(xsdslot, null, TIME, text, level + 3, null, null, true);

					xsdslot++;
					sequence.storeElement(xsdslot, null, CPU, level + 2, null, true);
						text.clear();
						// CPU and user times are in nanoseconds and are -1 when CPU time
						// measurement is disabled or the thread is no longer alive.
						text.append(bean.getThreadCpuTime(id));
						xsdslot++;
						sequence.storeAttribute(xsdslot, null, TIME, text, level + 3, null, null, true);

					xsdslot++;
					sequence.storeElement(xsdslot, null, USER, level + 2, null, true);
						text.clear();
						text.append(bean.getThreadUserTime(id));
						xsdslot++;
						sequence.storeAttribute(xsdslot, null, TIME, text, level + 3, null, null, true);

				xsdslot++;
				sequence.storeElement(xsdslot, null, STACK, level + 1, null, false);

				StackTraceElement	elements[] = info.getStackTrace();

				// Stack depth is requested without limit, so this loop emits every frame the JVM
				// reports.
				for (int j = 0; j < elements.length; j++)
				{
					StackTraceElement	element = elements[j];

					xsdslot++;
					sequence.storeElement(xsdslot, null, ELEMENT, level + 2, null, true);
						text.clear();
						text.append(element.getClassName());
						xsdslot++;
						sequence.storeAttribute(xsdslot, null, CLASS, text, level + 3, null, null, true);

						text.clear();
						text.append(element.getMethodName());
						xsdslot++;
						sequence.storeAttribute(xsdslot, null, METHOD, text, level + 3, null, null, true);
	
						text.clear();
						text.append(element.getFileName());
						xsdslot++;
						sequence.storeAttribute(xsdslot, null, FILE, text, level + 3, null, null, true);

						text.clear();
						// The line number is negative when no line is known, and -2 for a native
						// method.
						text.append(element.getLineNumber());
						xsdslot++;
						sequence.storeAttribute(xsdslot, null, LINE, text, level + 3, null, null, true);
	
						// Unlike the other attributes, is-native is stored as an XSBoolean rather
						// than from the text buffer.
						xsdslot++;
						sequence.storeAttribute(xsdslot, null, IS_NATIVE, 
							XSBoolean.getBoolean(element.isNativeMethod()), 
							level + 3, null, null, true);
				}
		}
	}
}
