/*
 * Persists per-order route data as small text files in the app's private files directory, each
 * named by the order id followed by one of five extensions. The route and route start lists are
 * flattened to alternating x and y values and written in ArrayList.toString form. They are read
 * back by stripping the brackets and splitting on comma-space. Version counters are stored as
 * decimal text and fall back to defaults when their file is missing or empty. deleteOldRoutes
 * removes every such file not belonging to the kept order.
 */
package ru.zenrenix.tmnavigator.utils;

import android.content.Context;
import android.graphics.Point;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import ru.zenrenix.tmnavigator.interfaces.IRouteStorage;

public class RouteStorage implements IRouteStorage {
	/**
	 * Supplies the private files directory and the open calls used for every read and write.
	 */
	private Context mContext;
	/**
	 * Extensions marking the file kinds; a full name is the order id plus one of these, for
	 * example 42.tmrc for order 42's route cache.
	 */
	private static final String EX_POINTS_VERSION		= ".tmpv";
	private static final String EX_ROUTE_VERSION 		= ".tmrv";
	private static final String EX_ROUTE_START_VERSION 	= ".tmrvs";
	private static final String EX_ROUTE_CACHE 			= ".tmrc";
	private static final String EX_ROUTE_START_CACHE 	= ".tmrcs";
	
	public RouteStorage(Context pContext) {
		mContext = pContext;
	}

	/**
	 * Collects names of files carrying any of the five extensions, skipping the five exact names
	 * built from pExceptOrderId; files with other extensions are never listed, so they survive
	 * deletion.
	 */
	private ArrayList<String> getFilesNames(int pExceptOrderId){
		ArrayList<String> list = new ArrayList<String>();
		File filesDir = mContext.getFilesDir();
		if (filesDir != null){
			File[] filenames = filesDir.listFiles();
			for (File tmpf : filenames){
				if ( tmpf.getPath().endsWith(EX_POINTS_VERSION) || 
					 tmpf.getPath().endsWith(EX_ROUTE_VERSION) || 
					 tmpf.getPath().endsWith(EX_ROUTE_CACHE) ||
					 tmpf.getPath().endsWith(EX_ROUTE_START_VERSION) || 
					 tmpf.getPath().endsWith(EX_ROUTE_START_CACHE) ){
					
					String temp = String.valueOf(pExceptOrderId);
					// Matching compares the whole name, so with id 4 the file 42.tmrc is still
					// listed while 4.tmrc is kept.
					if (!tmpf.getName().equals(temp + EX_POINTS_VERSION) &&
						!tmpf.getName().equals(temp + EX_ROUTE_VERSION) && 
						!tmpf.getName().equals(temp + EX_ROUTE_CACHE) &&
						!tmpf.getName().equals(temp + EX_ROUTE_START_VERSION) && 
						!tmpf.getName().equals(temp + EX_ROUTE_START_CACHE))
						list.add( tmpf.getName());					
				}
			}
		}
		return list;	
	}

	/**
	 * Writes the list's toString text, replacing any earlier file of that name; sync forces the
	 * bytes to storage before close, and any exception is printed and reported as false.
	 */
	private boolean saveStringArrayListToFile(String pFileName, String pExtension, ArrayList<String> pList){
		boolean saved = false;
		try {
			FileOutputStream fos = mContext.openFileOutput(pFileName + pExtension, Context.MODE_PRIVATE);
			fos.write(pList.toString().getBytes());
			fos.getFD().sync();
			fos.close();
			saved = true;
		}
		catch (Exception e){
			e.printStackTrace();			
		}	
		return saved;
	}

	@Override
	public void saveNewRouteStart(int pOrderId, ArrayList<Point> pPointsList) {
		ArrayList<String> points = new ArrayList<String>();
		// Each point becomes two entries, x then y, so points (3, 8) and (5, -2) are written as
		// [3, 8, 5, -2].
		for(int i=0; i<pPointsList.size(); i++){
			points.add(String.valueOf(pPointsList.get(i).x));
			points.add(String.valueOf(pPointsList.get(i).y));					
		}	
		this.saveStringArrayListToFile(String.valueOf(pOrderId), EX_ROUTE_START_CACHE, points);
	}	
	
	@Override
	public void saveNewRoute(int pOrderId, ArrayList<Point> pPointsList) {
		// Same encoding as saveNewRouteStart, written to the route cache file instead.
		ArrayList<String> points = new ArrayList<String>();
		for(int i=0; i<pPointsList.size(); i++){
			points.add(String.valueOf(pPointsList.get(i).x));
			points.add(String.valueOf(pPointsList.get(i).y));					
		}	
		this.saveStringArrayListToFile(String.valueOf(pOrderId), EX_ROUTE_CACHE, points);
	}

	@Override
	public ArrayList<Point> loadRouteById(int pOrderId) {
		ArrayList<Point> points = new ArrayList<Point>();
		StringBuffer buffer = new StringBuffer();
        try {
          // A missing file throws and is caught, leaving the buffer empty, so the method returns
          // an empty list.
          FileInputStream fis = mContext.openFileInput(String.valueOf(pOrderId) + EX_ROUTE_CACHE);
          BufferedReader reader = new BufferedReader(new InputStreamReader(fis));        
          if (fis!=null) {
            String line;
            // Lines are joined with no separator; the writer emits a single line, so nothing is
            // lost.
            while ( ( line= reader.readLine()) != null ) {
              buffer.append(line);
            }
          }
      	  fis.getFD().sync();
          fis.close();
        } catch (Exception e){
          e.printStackTrace();
        }		
        // stored as "[x1, y1, x2, y2, ...]"
        String[] prePoints = buffer.toString().replace("[", "").replace("]", "").split(", ");
        
        // Integer division drops a trailing unpaired value; an empty buffer splits into one empty
        // token, giving zero iterations.
        for(int j=0; j< (prePoints.length/2); j++){
        	Point p = new Point();
        	// A non-numeric token throws NumberFormatException here, outside the try, so it
        	// reaches the caller.
        	p.x = Integer.valueOf(prePoints[j*2]);
        	p.y = Integer.valueOf(prePoints[j*2+1]);
        	points.add(p);
        }        
		return points;
	}
	
	@Override
	public ArrayList<Point> loadRouteStartById(int pOrderId) {
		ArrayList<Point> points = new ArrayList<Point>();
		StringBuffer buffer = new StringBuffer();
        try {
          FileInputStream fis = mContext.openFileInput(String.valueOf(pOrderId) + EX_ROUTE_START_CACHE);
          BufferedReader reader = new BufferedReader(new InputStreamReader(fis));        
          if (fis!=null) {
            String line;
            while ( ( line= reader.readLine()) != null ) {
              buffer.append(line);
            }
          }
      	  fis.getFD().sync();
          fis.close();
        } catch (Exception e){
          e.printStackTrace();
        }		
        String[] prePoints = buffer.toString().replace("[", "").replace("]", "").split(", ");
        
        for(int j=0; j< (prePoints.length/2); j++){
        	Point p = new Point();
        	p.x = Integer.valueOf(prePoints[j*2]);
        	p.y = Integer.valueOf(prePoints[j*2+1]);
        	points.add(p);
        }        
		return points;
	}	
	
	@Override
	public void deleteOldRoutes(int pExceptOrderId) {
		ArrayList<String> files = new ArrayList<String>();
		ArrayList<String> names = getFilesNames(pExceptOrderId);
		
		File dir = mContext.getFilesDir();
		 
		if ( dir.isDirectory() ){			
			for(int i=0; i<names.size(); i++){
				new File(dir,names.get(i)).delete();
			}
		}  
			
	}

	@Override
	public int loadVersionRouteStart(int pOrderId) {
		StringBuffer buffer = new StringBuffer();
        try {
          FileInputStream fis = mContext.openFileInput(String.valueOf(pOrderId) + EX_ROUTE_START_VERSION);
          BufferedReader reader = new BufferedReader(new InputStreamReader(fis));        
          if (fis!=null) {
            String line;
            while ( ( line= reader.readLine()) != null ) {
              buffer.append(line);
            }
          }
      	  fis.getFD().sync();
          fis.close();
        } catch (Exception e){
          e.printStackTrace();
        }		
        String versionRouteStart = buffer.toString();
        
        // Without this default, Integer.valueOf would throw on the empty buffer left after a
        // failed read.
        if ("".equals(versionRouteStart))
        	versionRouteStart = "-10";
        
		return Integer.valueOf(versionRouteStart);
	}

	@Override
	public void updateVersionRouteStart(int pOrderId, int pPointVersion) {
		try {
			FileOutputStream fos = mContext.openFileOutput(String.valueOf(pOrderId) + EX_ROUTE_START_VERSION, Context.MODE_PRIVATE);
			fos.write(String.valueOf(pPointVersion).getBytes());
			fos.getFD().sync();
			fos.close();
		}
		catch (Exception e){
			e.printStackTrace();			
		}	
	}

	@Override
	public int loadVersionRoute(int pOrderId) {
		StringBuffer buffer = new StringBuffer();
        try {
          FileInputStream fis = mContext.openFileInput(String.valueOf(pOrderId) + EX_ROUTE_VERSION);
          BufferedReader reader = new BufferedReader(new InputStreamReader(fis));        
          if (fis!=null) {
            String line;
            while ( ( line= reader.readLine()) != null ) {
              buffer.append(line);
            }
          }
      	  fis.getFD().sync();
          fis.close();
        } catch (Exception e){
          e.printStackTrace();
        }		
        String versionRoute = buffer.toString();
        
        if ("".equals(versionRoute))
        	versionRoute = "-10";
        
		return Integer.valueOf(versionRoute);
	}

	@Override
	public void updateVersionRoute(int pOrderId, int pNewVersion) {
		try {
			FileOutputStream fos = mContext.openFileOutput(String.valueOf(pOrderId) + EX_ROUTE_VERSION, Context.MODE_PRIVATE);
			fos.write(String.valueOf(pNewVersion).getBytes());
			fos.getFD().sync();
			fos.close();
		}
		catch (Exception e){
			e.printStackTrace();			
		}
	}
	
	@Override
	public int loadVersionPoints(int pOrderId) {
		StringBuffer buffer = new StringBuffer();
        try {
          FileInputStream fis = mContext.openFileInput(String.valueOf(pOrderId) + EX_POINTS_VERSION);
          BufferedReader reader = new BufferedReader(new InputStreamReader(fis));        
          if (fis!=null) {
            String line;
            while ( ( line= reader.readLine()) != null ) {
              buffer.append(line);
            }
          }
      	  fis.getFD().sync();
          fis.close();
        } catch (Exception e){
          e.printStackTrace();
        }		
        String versionPoints = buffer.toString();
        
        if ("".equals(versionPoints))
        	versionPoints = "1";
        
		return Integer.valueOf(versionPoints);
	}	

	@Override
	public void updateVersionPoints(int pOrderId, int pNewVersion) {
		try {
			FileOutputStream fos = mContext.openFileOutput(String.valueOf(pOrderId) + EX_POINTS_VERSION, Context.MODE_PRIVATE);
			fos.write(String.valueOf(pNewVersion).getBytes());
			fos.getFD().sync();
			fos.close();
		}
		catch (Exception e){
			e.printStackTrace();			
		}
	}

}
