import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The objects' component scripts, as the maps hand them to ScriptRunner. */
public class ScriptTest {
	@Test
	public void blocksPast127AreCalledAndReturnedFromAndAGotoTakesItsOffset() {
		ByteArrayOutputStream src = new ByteArrayOutputStream();
		src.write(130);
		src.write(133); // block 0: 128 × op 12, call block 129, stateId 7, yield
		for (int i = 0; i < 128; i++)
			src.write(12);
		src.write(20);
		src.write(129);
		src.writeBytes(new byte[] {3, 7, 22});
		// block 1: goto block 2 at offset 3; block 2: stateId 1, yield | face right, turn, stateId 9, yield
		src.writeBytes(new byte[] {3, 19, 2, 3, 9, 3, 1, 22, 7, 2, 5, 3, 9, 22});
		for (int i = 3; i < 129; i++)
			src.writeBytes(new byte[] {1, 22});
		src.writeBytes(new byte[] {3, 3, 5, 21}); // block 129: stateId 5, return
		ScriptRunner.resetBuffers();
		assertEquals(0, ScriptRunner.appendBlocks(src.toByteArray()));

		Unit unit = new Unit();
		ScriptRunner runner = new ScriptRunner(0);
		runner.setComponent((byte) 0);
		runner.execute(unit);
		assertEquals(7, unit.stateId);
		runner.setComponent((byte) 1);
		runner.execute(unit);
		assertEquals(9, unit.stateId);
		assertEquals("right turned a quarter", 4, unit.getDirection());
	}
}
