/*
 * Stores one int per named file in the app's private files directory, as decimal text on the first
 * line. readInt returns 0 when the file is missing, unreadable or has an empty first line;
 * writeInt replaces the file's contents.
 */
package com.it.continuityofideas.speakersimulator;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class IntFileStore {

	String filesDir;
	Context context;
	
	public IntFileStore(Context context){
		this.context = context;
		filesDir = context.getApplicationContext().getFilesDir()+"/";
	}
	
	public int readInt(String filename){
		 File file = new File(filesDir+filename);
		 int ret = 0;
		 
		    //Reader
		    BufferedReader bufferedReader;
			try {
				bufferedReader = new BufferedReader(new FileReader(file));
				 String stringLine = bufferedReader.readLine();
				 bufferedReader.close();
				 // Only the first line is read; text that is not a number makes parseInt throw
				 // NumberFormatException, which the IOException catch does not cover.
				 if(stringLine != null && !stringLine.equals(""))
					 ret=Integer.parseInt(stringLine);
			} catch (IOException e) {
				e.printStackTrace();
			}
		 

		 
		 return ret;
	}
	
	public void writeInt(String filename, int i){
	    File file = new File(filesDir+filename);

	    //Writer
	    FileWriter writer;
		try {
			// FileWriter without the append flag truncates the file, so append here writes onto an
			// empty file.
			writer = new FileWriter(file);
	    	writer.append("" + i);
	        writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    
	}
}
