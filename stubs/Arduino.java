// Stand-in for the house's Arduino board at the other end of the serial port, which is a device
// and not part of this project: it speaks the board's side of the line on its standard input and
// output, which socat puts on a serial port (a pty):
//   socat pty,raw,echo=0,link=/dev/ttyACM0 EXEC:'java stubs/Arduino.java'
// Messages end in '~'. "?" writes one frame of its values; "<id><integer>" sets the slot of that id.
public class Arduino {

	// The frame's 18 slots, in the order of the frame that the sketch builds in simulation mode;
	// '-' marks a slot with no id: the two 35 slots, the three watt values and prod.
	static final String IDS = "012345678--at----s";

	public static void main(String[] args) throws Exception {
		int[] values = new int[IDS.length()];
		values[9] = values[10] = 35;
		StringBuilder message = new StringBuilder();
		for (int c; (c = System.in.read()) != -1;) {
			if (c != '~') {
				message.append((char) c);
				continue;
			}
			String order = message.toString();
			message.setLength(0);
			if (order.equals("?")) {
				StringBuilder frame = new StringBuilder("~");
				for (int value : values) frame.append(value).append('_');
				System.out.print(frame.append('~'));
				System.out.flush();
			} else if (order.length() > 1 && order.charAt(0) != '-' && IDS.indexOf(order.charAt(0)) != -1) {
				try {
					values[IDS.indexOf(order.charAt(0))] = Integer.parseInt(order.substring(1));
				} catch (NumberFormatException e) {
					// any other message is ignored
				}
			}
		}
	}
}
