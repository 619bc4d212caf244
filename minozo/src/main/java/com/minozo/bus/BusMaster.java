/*
 * Standalone program that loads a bus configuration from the file named on the command line, or
 * from BusMaster.xml in the working directory. It posts the configuration to Argos under /Bus,
 * reads it back from the returned path to confirm it, and then keeps the process alive.
 */
package com.minozo.bus;

import com.minozo.argos.Argos;
import com.minozo.capsule.DataCapsule;
import com.minozo.capsule.DataCapsuleException;
import com.minozo.util.StringUtil;

import java.io.File;

public class BusMaster
{

	private static final String argusId = Argos.getId();

	public BusMaster(String[] args)
	{
		File configFile = null;
		if(args.length > 0)
		{
			configFile = new File(args[0]);
			// A named file that is missing or unreadable ends the program through usage; an
			// unreadable default file is skipped and the program just idles.
			if(configFile.exists())
			{
				if(!configFile.canRead())
					usage("Could not read " + configFile.getAbsolutePath());
			} else
			{
				usage("Could not find " + configFile.getAbsolutePath());
			}
		}

		if(configFile == null)
			configFile = new File("BusMaster.xml");
		
		DataCapsule capsule = null;
		if(configFile.canRead())
		{
			try
			{
				capsule = DataCapsule.read(configFile);
				String path = Argos.postConfigCapsule("/Bus", capsule);
				System.out.println("Posted the capsule at '"+path+"'");
				System.out.println("Capsule is advertised as '"+capsule.getPath()+"'");
				DataCapsule newCap = Argos.getConfigCapsule(path);
				if(newCap != null)
				{ 
					System.out.println("Retrieved our capsule from '"+path+"'\r\n" + newCap.toIndentedXML());
				}
				else
				{
					System.err.println("Could not find our capsule at '"+path+"'");
				}
			}
			catch(DataCapsuleException e)
			{
				System.err.println("Could not parse " + configFile.getAbsolutePath() + " reason: " + e.getMessage());
				// A file that cannot be parsed ends the process with status 1, the same status
				// usage exits with.
				System.exit(1);
			}
		}
	}

	void usage(String text)
	{
		System.err.println(StringUtil.LINE_FEED + text);
		System.err.println(StringUtil.LINE_FEED + "Usage: java " + getClass().getName() + " [file]");
		System.err.println("\tfile - Name of the configuration file to use");
		System.err.println();
		System.err.flush();
		System.exit(1);
	}

	public void run()
	{

		// Sleeps in 5-second steps and ignores interrupts, so only an external kill or System.exit
		// ends the process.
		while(true)
		{
			try
			{
				Thread.sleep(5000);
			} catch(InterruptedException ignore)
			{
			}
		}
	}

	public static void main(String[] args)
	{
		BusMaster busserver = new BusMaster(args);
		busserver.run();
	}

}
