/*
 * Runs a test of the archive session: it opens a session, installs every file found under a fixed
 * directory tree, then prints how many patients, studies, series and images the session holds. On
 * Windows the first argument names the session and the remaining arguments are passed with it. On
 * other systems a fixed name and no extra arguments are used.
 */
package com.ge.med.terra.tap.dm.archive;

import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class ArchiveRead  
{
	public ArchiveRead(String[] args)
	{
		for(int i=0;i<args.length;i++)
			System.err.println("args["+i+"]==="+args[i]);
      DMSession dms=null;
      if (System.getProperty("os.name").startsWith("Windows"))
      {
          // On Windows at least one argument is needed, because args[0] is read and args.length-1
          // sizes this array.
          String[] rm=new String[args.length-1];
      
          for (int i =1;i<args.length;i++)
              rm[i-1]=args[i];
						dms = new DMSession("archive", args[0], rm);
      }
      else
			dms = new DMSession("archive", "arTest", null);
		DMObject[] pats = null;
		
		File dir=new File("D:\\dev30\\mr");
		File[] fd=dir.listFiles();
		// listFiles returns null when the directory is missing, so that case falls back to an
		// empty list.
		if (fd == null) fd=new File[0];
		ArrayList files=new ArrayList();
		for (int i=0;i<fd.length;i++)
			if (!fd[i].isDirectory())
				files.add(fd[i]);
			else
				ArchiveSession.buildCompositeList(files,fd[i]);
		File[] images=(File[])files.toArray(new File[files.size()]);
		System.err.println("images.length==="+images.length);
		try
		{
			// The first exception stops the remaining installs, but the query and close still run.
			for (int i=0; i<images.length;i++)
			{
				System.err.println("images.name==="+images[i].getAbsolutePath());
				dms.install(new FileInputStream(images[i]));
			}
		}
		catch (Exception ex) { ex.printStackTrace();}
		
		query(dms);
		dms.close();
	}
	public static void main(String[] args) 
	{

		new ArchiveRead(args);
	}
	/**
	 * Walks patient, then study, then series, then image, using getRelated at each level, and
	 * prints the count at each step.
	 */
	static void query (DMSession dms)
	{
		DMObject[] children = dms.getChildren();
		System.err.println("number of patient in DB ==="+children.length);
		for (int i=0;i<children.length;i++)
		{
			
			DMObject[] studies = children[i].getRelated("study");
			System.err.println("number of studies for patient["+i+"]==="+studies.length); 
			for (int j =0 ; j< studies.length;j++)
			{
				DMObject[] series =studies[j].getRelated("series");
				System.err.println("number of series of study["+j+"]==="+series.length);
				for (int k=0;k<series.length;k++)
				{
					DMObject[]images=series[k].getRelated("image");
					System.err.println("number of images for series["+k+"]==="+images.length);
				}
			}
		}
	}
}
