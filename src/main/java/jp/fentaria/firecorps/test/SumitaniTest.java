/*
 * Test utility that writes the same warning eleven times through a static logger, to show in the
 * log that this class was loaded and called.
 */
package jp.fentaria.firecorps.test;

import java.util.logging.Logger;

public class SumitaniTest {
	/**
	 * Shared by every call to Test(); the warnings go to the logger named "SumitaniTest".
	 */
	static Logger logger = Logger.getLogger("SumitaniTest");

	public static void Test(){
		logger.warning("Taro-Jar File Loaded!!");
		logger.warning("Taro-Jar File Loaded!!");
		logger.warning("Taro-Jar File Loaded!!");
		logger.warning("Taro-Jar File Loaded!!");
		logger.warning("Taro-Jar File Loaded!!");
		logger.warning("Taro-Jar File Loaded!!");
		logger.warning("Taro-Jar File Loaded!!");
		logger.warning("Taro-Jar File Loaded!!");
		logger.warning("Taro-Jar File Loaded!!");
		logger.warning("Taro-Jar File Loaded!!");
		logger.warning("Taro-Jar File Loaded!!");
	}
}
