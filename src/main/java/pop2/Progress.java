package pop2;

public class Progress {
	// The 10 flags kept at the start of the saved record.
	static byte[] flags = new byte[10];
}
