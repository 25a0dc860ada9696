/*
 * Entry point whose main only opens the CLI FIFOs through CliStub.openFifos().
 */
package zero.cics.entrypoints;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class CliInit {

	public static void main(String[] args) throws UnsupportedEncodingException, FileNotFoundException  {
		CliStub.openFifos();
	}

}
