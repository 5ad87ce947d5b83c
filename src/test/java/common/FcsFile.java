package common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

// Writes a small FCS 2.0 list-mode file: 16-bit big-endian integers with a range of 1024.
public class FcsFile {

	// gap: the bytes between the end of TEXT and the start of DATA
	public static File write(File f, String sample, String[] names, int[][] events, int gap) throws Exception {
		StringBuilder text = new StringBuilder("/$BYTEORD/4,3,2,1/$DATATYPE/I/$MODE/L/$PAR/" + names.length + "/$TOT/" + events.length + "/#SAMPLE/" + sample + "/");
		for (int i = 1; i <= names.length; i++) {
			text.append("$P" + i + "B/16/$P" + i + "R/1024/$P" + i + "S/" + names[i - 1] + "/");
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int[] event : events) {
			for (int v : event) {
				// High byte first, matching $BYTEORD 4,3,2,1. Only the low 16 bits of each value
				// are written.
				data.write(v >> 8);
				data.write(v & 0xFF);
			}
		}
		// The header is 58 bytes: "FCS2.0" and four spaces, then six fields 8 wide.
		int startText = 58;
		// Offsets are inclusive, so a 100-character TEXT at 58 ends at 157. The text is ASCII, one
		// byte per character.
		int endText = startText + text.length() - 1;
		int startData = endText + 1 + gap;
		int endData = startData + data.size() - 1;
		String header = String.format("FCS2.0    %8d%8d%8d%8d%8d%8d", startText, endText, startData, endData, 0, 0);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(header.getBytes(StandardCharsets.US_ASCII));
			out.write(text.toString().getBytes(StandardCharsets.US_ASCII));
			// The gap is filled with zero bytes.
			out.write(new byte[gap]);
			data.writeTo(out);
		}
		return f;
	}
}
