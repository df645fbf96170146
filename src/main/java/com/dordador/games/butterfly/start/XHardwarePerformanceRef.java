/*
 * Reads hardware figures by running shell commands and parsing their text: the first CPU's maximum
 * frequency, and total and free memory from /proc/meminfo converted from kB to MB.
 */
package com.dordador.games.butterfly.start;

import java.io.InputStream;

class XHardwarePerformanceRef {

	static String getCmdExecString(String cmd) {
		String result = "";
		try {
			// 执行Linux命令，获取硬件配置信息
			Process process = Runtime.getRuntime().exec(cmd);
			// 获取命令执行后得到的信息
			InputStream in = process.getInputStream();
			// Output is read in 128-byte chunks, each decoded on its own and appended; on an
			// exception, the text read so far, possibly empty, is returned.
			byte[] re = new byte[128];
			int len;
			while ((len = in.read(re)) != -1) {
				result = result + new String(re, 0, len);
			}
			in.close();
			process.destroy();
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * 读取 cpuinfo_max_freq 节点得到的 CPU 频率
	 */
	public static int getCPUMHz() {
		String result;
		result = getCmdExecString("cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
		// Drops the trailing newline; output without a newline makes lastIndexOf return -1 and
		// substring throw.
		String ss = result.substring(0, result.lastIndexOf("\n"));
		int freq = Integer.parseInt(ss);
		ss = null;
		result = null;
		return freq;

	}

	/**
	 * @return MB
	 */
	public static int getTotalMemory() {
		String result = getCmdExecString("cat /proc/meminfo");
		int startPos = result.indexOf(":");
		int endPos = result.indexOf("kB");
		// Takes the text between the first colon and the first kB, which is the MemTotal line;
		// 2048000 kB gives 2048000 / 1024 = 2000 MB.
		String ss = result.substring(startPos + 1, endPos);
		int totalMem = Integer.parseInt(ss.trim()) / 1024;
		result = null;
		ss = null;
		return totalMem;
	}

	/**
	 * @return MB
	 */
	public static int getFreeMemory() {
		String result = getCmdExecString("cat /proc/meminfo");
		int startPos = result.indexOf("MemFree:");
		int endPos = result.indexOf("kB", startPos); // the end of the MemFree line, whatever follows it
		// Skipping 8 characters passes the MemFree: label.
		String ss = result.substring(startPos + 8, endPos);
		int freeMem = Integer.parseInt(ss.trim()) / 1024;
		result = null;
		ss = null;
		return freeMem;
	}
}
