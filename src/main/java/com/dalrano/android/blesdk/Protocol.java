/*
 * Builds and parses byte-stuffed packet frames. PackCMD lays out an 8-byte header plus payload,
 * appends a CRC-16 from check (high byte first), and passes the result to pack, which escapes and
 * flags it. PreCMD parses incoming bytes one at a time into the static g_cReceBuf, reading the
 * length from bytes 4–5 and verifying the CRC. All parser state is static, so only one stream can
 * be parsed at a time.
 */
package com.dalrano.android.blesdk;

public class Protocol {
	/**
	 * 0x7E marks frame edges and 0x7D is the escape byte; inside a frame they are sent as 7D 5E
	 * and 7D 5D.
	 */
	static byte b_7D = 0x7D;
	static byte b_5D = 0x5D;
	static byte b_7E = 0x7E;
	static byte b_5E = 0x5E;

	// CRC-16 with polynomial 0x1021 and initial value 0, computed one nibble at a time
	public static int check(byte[] pucData) {
		int index = 0, crc, temp;
		int[] fcstab = new int[16];

		fcstab[1] = 0x1021;
		fcstab[2] = 0x2042;
		fcstab[3] = 0x3063;
		fcstab[4] = 0x4084;
		fcstab[5] = 0x50a5;
		fcstab[6] = 0x60c6;
		fcstab[7] = 0x70e7;
		fcstab[8] = 0x8108;
		fcstab[9] = 0x9129;
		fcstab[10] = 0xa14a;
		fcstab[11] = 0xb16b;
		fcstab[12] = 0xc18c;
		fcstab[13] = 0xd1ad;
		fcstab[14] = 0xe1ce;
		fcstab[15] = 0xf1ef;

		crc = 0;
		int count = pucData.length;

		while (count-- != 0) {
			// Since crc never exceeds 0xffff, this yields its top nibble (0 to 15), which indexes
			// fcstab.
			temp = ((byte) (crc >> 12)) & 0xff;

			crc <<= 4;

			crc &= 0xffff;
			temp = ((pucData[index] >> 4) & 0x0f) ^ temp;

			temp &= 0xff;
			crc ^= fcstab[temp];

			crc &= 0xffff;
			temp = ((byte) (crc >> 12)) & 0xff;

			crc <<= 4;
			crc &= 0xffff;
			temp = ((pucData[index] & 0x0f) & 0x00ff) ^ temp;

			temp = temp & 0x00ff;

			crc ^= fcstab[temp];
			crc &= 0xffff;
			index++;
		}

		return crc;
	}

	public static byte[] pack(byte[] _data) {
		int i = 0;
		int i_7E = 0;
		int i_7D = 0;
		byte[] ret;

		for (i = 0; i < _data.length; i++) {
			if (_data[i] == b_7E)
				i_7E++;
			if (_data[i] == b_7D)
				i_7D++;
		}

		// Each escaped byte needs one extra slot, plus one opening flag and two closing flags; for
		// example {0x01, 0x7E} gives 2+1+0+3 = 6 bytes: 7E 01 7D 5E 7E 7E.
		ret = new byte[_data.length + i_7E + i_7D + 3];

		ret[0] = b_7E;
		ret[ret.length - 2] = b_7E;
		ret[ret.length - 1] = b_7E;

		int j = 1;
		for (i = 0; i < _data.length; i++) {
			if (_data[i] == b_7E || _data[i] == b_7D) {
				if (_data[i] == b_7E) {
					ret[j] = b_7D;
					j++;
					ret[j] = b_5E;
					j++;
				}

				if (_data[i] == b_7D) {
					ret[j] = b_7D;
					j++;
					ret[j] = b_5D;
					j++;
				}
			} else {
				ret[j] = _data[i];
				j++;
			}
		}

		return ret;
	}

	public static byte[] PackCMD(byte desAddr, byte souAddr, byte desproID,
			byte souproID, int len, int Signal, byte[] para) {
		byte[] cmd = new byte[8 + para.length];// 8:destinationaddress+source
											// address+destination product
											// ID+source product ID+
											// siglen+signature
		int i;

		cmd[0] = desAddr;
		cmd[1] = souAddr;
		cmd[2] = desproID;
		cmd[3] = souproID;
		cmd[4] = (byte) ((len >> 8) & 0xff);
		cmd[5] = (byte) (len & 0xff);

		cmd[6] = (byte) ((Signal >> 8) & 0xff);
		cmd[7] = (byte) (Signal & 0xff);

		for (i = 0; i < para.length; i++) {
			cmd[8 + i] = para[i];
		}

		// The CRC covers the header and payload but not itself, matching what PreCMD recomputes
		// over the first 6+len bytes.
		int crc4 = check(cmd);

		byte[] cmd_crc4 = new byte[cmd.length + 2];
		for (i = 0; i < cmd.length; i++) {
			cmd_crc4[i] = cmd[i];
		}

		cmd_crc4[cmd_crc4.length - 1] = (byte) (crc4 & 0x00ff);
		cmd_crc4[cmd_crc4.length - 2] = (byte) ((crc4 >> 8) & 0x00ff);

		return pack(cmd_crc4);
	}

	public static byte[] g_cReceBuf = new byte[1024];
	static int cmd_status = 0;
	static int i_cReceBuf = 0;
	static boolean Is_0x7D = false;
	static int len = 0;

	/**
	 * Returns the parser to waiting for an opening flag and discards any partial frame.
	 */
	public static void InitBuf() {
		cmd_status = 0;
		i_cReceBuf = 0;
		Is_0x7D = false;
		len = 0;
	}

	// Feeds one received byte into the frame parser; returns true once a complete frame with a valid CRC is in g_cReceBuf
	public static boolean PreCMD(byte recData) {
		boolean ret = false;

		// State 0 waits for 0x7E, state 1 collects unescaped bytes, state 2 expects the first
		// closing flag, and state 3 expects the second flag and checks the CRC.
		switch (cmd_status) {
		case 0:
			if (recData == b_7E) {
				cmd_status = 1;
			}

			Is_0x7D = false;
			i_cReceBuf = 0;
			len = 0;
			break;
		case 1:
			if (recData == b_7E) {
				cmd_status = 1;
				break;
			} else if (recData == b_7D) {
				Is_0x7D = true;
				break;
			}

			if (Is_0x7D) {
				Is_0x7D = false;
				if (recData == b_5E) {
					g_cReceBuf[i_cReceBuf++] = b_7E;
				} else if (recData == b_5D) {
					g_cReceBuf[i_cReceBuf++] = b_7D;
				} else {
					cmd_status = 0;
				}
			} else {
				g_cReceBuf[i_cReceBuf++] = recData;
			}

			if (i_cReceBuf == 6) {
				len = ((g_cReceBuf[4] & 0xff) << 8) + (g_cReceBuf[5] & 0xff);
				// The 16-bit length can reach 65535, so frames that would overrun the 1024-byte
				// buffer are dropped; len 1017 gives 1025 and is rejected.
				if (8 + len > g_cReceBuf.length) {
					cmd_status = 0;
					break;
				}
			}

			// The frame is complete after 6 header bytes, len bytes and 2 CRC bytes; len 4
			// finishes at 12.
			if (i_cReceBuf == 8 + len) {
				cmd_status = 2;
			}
			break;
		case 2:
			if (recData == b_7E) {
				cmd_status = 3;
			} else {
				cmd_status = 0;
			}
			break;
		case 3:
			if (recData == b_7E) {
				byte[] _data = new byte[6 + len];

				for (int i = 0; i < _data.length; i++) {
					_data[i] = g_cReceBuf[i];
				}

				int crc4 = check(_data);
				byte crc4_H, crc4_L;
				crc4_H = (byte) ((crc4 >> 8) & 0xff);
				crc4_L = (byte) (crc4 & 0xff);

				if (g_cReceBuf[6 + len] == crc4_H
						&& g_cReceBuf[7 + len] == crc4_L) {
					ret = true;
				}
			}

			// The state resets whether or not the CRC matched; on success the frame stays in
			// g_cReceBuf until a new opening flag arrives.
			cmd_status = 0;
			break;

		default:
			cmd_status = 0;
			break;
		}

		return ret;
	}
}
