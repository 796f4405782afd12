/*
 * Measures network reachability by running the system ping binary as a subprocess and parsing its
 * summary text. Each public method first passes the domain through normalizeHost, builds the
 * command with buildPingCommand, and reads stdout through runCommand, which blocks until ping
 * exits. Round-trip times come from the min/avg/max/mdev summary line and packet loss from the
 * text after received,, with -1 as the failure value everywhere. The quality and level methods map
 * those numbers onto the LEVEL strings; getNetworkLevel and getPingLevel each launch two separate
 * pings. Nothing here should run on the main thread.
 */
package app.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Ping命令工具
 */

public class PingUtils {
		// IPv4地址的正则
		private static final String IP_REGEX = "((?:(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))))";


		/**
		 * Passed to ping -w as an overall deadline in seconds; DEFAULT_COUNT sends one packet.
		 */
		private static final int DEFAULT_TIMEOUT = 10;
		private static final int DEFAULT_COUNT = 1;
		/**
		 * Selects which slash-separated summary field is returned: 1 min, 2 avg, 3 max, 4 mdev.
		 */
		private static final int TYPE_MIN = 1;
		private static final int TYPE_AVG = 2;
		private static final int TYPE_MAX = 3;
		private static final int TYPE_MDEV = 4;

		public static final String LEVEL_BAD = "bad";
		public static final String LEVEL_NORMAL = "normal";
		public static final String LEVEL_GOOD = "good";


		/**
		 * Bad when rtt exceeds 2000 ms, loss exceeds 20 percent, or either is -1; otherwise good,
		 * e.g. rtt 45 with loss 0 gives good. LEVEL_NORMAL is never returned here.
		 */
		public static String getPingQuality(String domain, int type, int count, int timeout) {
				Map<String, Integer> result = getPingResult(domain, type, count, timeout);
				int pingRtt = result.get("rtt");
				int pingLostRate = result.get("lost");
				Log.i("SipDialer","pingRtt="+pingRtt+",pingLostRate="+pingLostRate);
				if (pingRtt > 2000 || pingLostRate > 20||pingRtt ==-1||pingLostRate==-1) {
						return LEVEL_BAD;
				} else {

						return LEVEL_GOOD;
				}
		}

		public static int getPingRtt(String domain, int type, int count, int timeout) {
				String host=normalizeHost(domain);
				if(host==null){
						return -1;
				}

				String s = runCommand(buildPingCommand(count, timeout, host));
				if (s != null) {
						try {
								// For a line such as min/avg/max/mdev = 12.3/15.6/18.9/2.1 ms,
								// skipping the 19-character prefix leaves 12.3/15.6/18.9/2.1 ms;
								// avg rounds 15.6 to 16, and mdev drops the trailing unit to give
								// 2.
								int index = s.indexOf("min/avg/max/mdev");
								// 跳过 "min/avg/max/mdev = "
								String[] stats = s.substring(index + 19).split("/");
								switch (type) {
										case PingUtils.TYPE_MIN:
												return Math.round(Float.parseFloat(stats[0]));
										case PingUtils.TYPE_AVG:
												return Math.round(Float.parseFloat(stats[1]));
										case PingUtils.TYPE_MAX:
												return Math.round(Float.parseFloat(stats[2]));
										case PingUtils.TYPE_MDEV:
												return Math.round(Float.parseFloat(stats[3].split(" ")[0]));
										default:
												break;
								}

						} catch (Exception e) {
								e.printStackTrace();
						}
				}
				return -1;
		}

		/**
		 * Both rtt and lost start at -1, so any stage that fails leaves its key at -1 while the
		 * other may still be filled.
		 */
		public static Map<String, Integer> getPingResult(String domain, int type, int count, int timeout) {
				Map<String, Integer> pingResult = new HashMap<String, Integer>();
				pingResult.put("rtt", -1);
				pingResult.put("lost", -1);

				String host=normalizeHost(domain);
				if(host==null){
						return pingResult;
				}
				String s = runCommand(buildPingCommand(count, timeout, host));
				if (s != null) {
						try {
								int index = s.indexOf("min/avg/max/mdev");
								// 跳过 "min/avg/max/mdev = "
								String[] stats = s.substring(index + 19).split("/");
								switch (type) {
										case PingUtils.TYPE_MIN:
												pingResult.put("rtt",Math.round(Float.parseFloat(stats[0])));
												break;
										case PingUtils.TYPE_AVG:
												pingResult.put("rtt",Math.round(Float.parseFloat(stats[1])));
												break;
										case PingUtils.TYPE_MAX:
												pingResult.put("rtt",Math.round(Float.parseFloat(stats[2])));
												break;
										case PingUtils.TYPE_MDEV:
												pingResult.put("rtt",Math.round(Float.parseFloat(stats[3].split(" ")[0])));
												break;
										default:
												pingResult.put("rtt", -1);
												break;
								}

						} catch (Exception e) {
								e.printStackTrace();
								pingResult.put("rtt",-1);
						}

						try {
								// For text like 0 received, 0% packet loss, time 0ms, the segments
								// after received, are split on commas and only the one containing
								// packet loss is read; if no comma follows, lost stays 0.
								int index = s.indexOf("received,");
								String substring = s.substring(index + "received,".length());
								pingResult.put("lost",0);
								if(substring.contains(",")){
										String[] split = substring.split(",");
										for (int i = 0; i < split.length; i++) {
												String substr = split[i];
												if(substr.contains("packet loss")){
														// Cuts at packet and removes all whitespace, so "
														// 33.3% " becomes "33.3%" and the cast below
														// truncates it to 33.
														substr = substr.substring(0, substr.indexOf("packet")).replaceAll("\\s*", "");
														Log.i("SipDialer=============",substr);
														float p = Float.parseFloat(substr.replace("%", ""));
														pingResult.put("lost",(int)p);
												}
										}
								}
						} catch (Exception ex) {
								pingResult.put("lost",-1);
						}
				}
				return pingResult;
		}

		public static String getPingQualityDefault(String domain) {
				// Average rtt over one packet with a 10 second deadline, judged by the same
				// thresholds as getPingQuality.
				Map<String, Integer> result = getPingResult(domain, TYPE_AVG, DEFAULT_COUNT, DEFAULT_TIMEOUT);
				int pingRtt = result.get("rtt");
				int pingLostRate = result.get("lost");
				if (pingRtt > 2000 || pingLostRate > 20||pingRtt ==-1||pingLostRate==-1) {
						return LEVEL_BAD;
				} else {
						return LEVEL_GOOD;
				}
		}

		public static int getAvgRtt(String domain) {
				return getRttByType(domain, TYPE_AVG);
		}


		/**
		 * Good when 0 < rtt < 50; normal when rtt is 50 to 100 or loss is exactly 0, e.g. rtt 150
		 * with 0 loss is normal; else bad, including rtt and loss both -1.
		 */
		public static String getNetworkLevel(String domain) {
				int rtt = getAvgRtt(domain);
				float lossRate = getPacketLossRateDefault(domain);
				if (rtt > 0 && rtt < 50) {
						return LEVEL_GOOD;
				} else if ((rtt >= 50 && rtt <= 100) || lossRate == 0) {
						return LEVEL_NORMAL;
				}
				return LEVEL_BAD;
		}

		/**
		 * Reads only stdout until EOF, which arrives when ping exits after its count or deadline;
		 * returns null on IOException, and the process is destroyed in every case.
		 */
		private static String runCommand(String pingCommand) {
				Process process = null;
				BufferedReader reader = null;
				try {
						process = Runtime.getRuntime().exec(pingCommand);
						InputStream fin = process.getInputStream();
						reader = new BufferedReader(new InputStreamReader(fin));

						StringBuilder buff = new StringBuilder();
						String str;
						while ((str = reader.readLine()) != null) {
								buff.append(str).append("\n");

						}
						reader.close();
						fin.close();
						Log.i("SipDialer","ping="+buff.toString());
						return buff.toString();
				} catch (IOException e) {
						e.printStackTrace();
				} finally {
						if (process != null) process.destroy();
				}
				return null;
		}

		/**
		 * Same thresholds as getNetworkLevel, using the caller's selector, count and timeout.
		 */
		public static String getPingLevel(String domain, int type, int count, int timeout) {
				int rtt = getPingRtt(domain, type, count, timeout);
				float lossRate = getPacketLossRate(domain, count, timeout);
				if (rtt > 0 && rtt < 50) {
						return LEVEL_GOOD;
				} else if ((rtt >= 50 && rtt <= 100) || lossRate == 0) {
						return LEVEL_NORMAL;
				}
				return LEVEL_BAD;
		}

		public static int getRttByType(String domain, int type) {
				return getPingRtt(domain, type, DEFAULT_COUNT, DEFAULT_TIMEOUT);
		}

		/**
		 * Returns the text between received, and the following packet, e.g. " 0% " with its
		 * spaces, or null when the host or parse fails.
		 */
		public static String getPacketLossText(String domain, int count, int timeout) {

				String host=normalizeHost(domain);
				if(host==null){
						return null;
				}
				String pingRawText = runCommand(buildPingCommand(count, timeout, host));

				if (pingRawText != null) {
						try {
								int index = pingRawText.indexOf("received,");
								String substring = pingRawText.substring(index);
								substring = substring.substring("received,".length(), substring.indexOf("packet"));
								return substring;
						} catch (Exception e) {
								e.printStackTrace();
						}
				}
				return null;
		}

		private static String normalizeHost(String inputStr)
		{
				//判断是否带http://或者https://等协议，如果不是，则添加http://,因为后续获取host时要求inputStr必须有请议头
				//从而去掉http://等协议头
				URI uri;

				String outputStr=inputStr;
				if(!outputStr.startsWith("http") &&  !outputStr.startsWith("https"))
				{
						outputStr="http://"+outputStr;
				}
				try
				{
						uri = URI.create(outputStr);
						String host=uri.getHost();
						if(host!=null) {
								inputStr =host;
						}else
						{
								//取不到host时，返回补全协议头后的url
								inputStr=outputStr;
						}
				} catch (Exception e)
				{
						//如果是不可识析的url，则返回null
						inputStr=null;
						e.printStackTrace();
				}
				return inputStr;
		}

		private static boolean matchesRegex(String regex, String string) {
				return Pattern.matches(regex, string);
		}

		public static float getPacketLossRate(String domain, int count, int timeout) {
				String packetLossText = getPacketLossText(domain, count, timeout);
				if (packetLossText != null) {
						try {
								// Float.parseFloat ignores the surrounding spaces, so " 0% "
								// parses to 0.
								return Float.parseFloat(packetLossText.replace("%", ""));
						} catch (Exception e) {
								e.printStackTrace();
						}
				}
				// -1 covers a bad host, no output, and unparsable text alike.
				return -1;
		}

		public static String getPacketLossTextDefault(String domain) {
				return getPacketLossText(domain, DEFAULT_COUNT, DEFAULT_TIMEOUT);
		}

		public static float getPacketLossRateDefault(String domain) {
				String packetLossTextDefault = getPacketLossTextDefault(domain);
				if (packetLossTextDefault != null) {
						try {
								return Float.parseFloat(packetLossTextDefault.replace("%", ""));
						} catch (Exception e) {
								e.printStackTrace();
						}
				}
				return -1;
		}

		private static String buildPingCommand(int count, int timeout, String domain){
				final StringBuilder cmd = new StringBuilder();
				cmd.append("/system/bin/ping");
				cmd.append(" -c ");
				cmd.append(count);
				cmd.append(" -w ");
				cmd.append(timeout);
				cmd.append(" ");
				cmd.append(domain);
				return cmd.toString();
		}

}
