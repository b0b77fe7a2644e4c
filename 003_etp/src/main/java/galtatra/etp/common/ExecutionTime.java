/*
 * Collects timing samples and reports their minimum, maximum, mean and sample standard deviation.
 * Every public method takes the same private lock object, so samples can be added from several
 * threads while statistics are read. The package-private underscore helpers read the list without
 * locking; the public wrappers and getStat call them only while holding that lock.
 */
package galtatra.etp.common;

import java.util.ArrayList;
import java.util.List;

public class ExecutionTime {
	
	/**
	 * Value holder for one snapshot of the statistics; Print writes each field on its own line.
	 */
	public static class Stat{
		public long min;
		public long max;
		public double avarage;
		public double sigma;
		
		public Stat (long min, long max, double avarage, double sigma){
			this.min = min;
			this.max = max;
			this.avarage = avarage;
			this.sigma = sigma;
		}
		
		public void Print(){
			System.out.println(String.format("min: %d", min));
			System.out.println(String.format("max: %d", max));
			System.out.println(String.format("avarage: %f", avarage));
			System.out.println(String.format("sigma: %f", sigma));
		}
		
	}
	
	
	List<Long> time_list = new ArrayList<Long>();
	
	/**
	 * Single lock guarding time_list for every public method.
	 */
	Object obj = new Object();
	
	public void add (long t){
		synchronized (obj) {
			time_list.add(t);
		}
	}
	
	public int getCount(){
		synchronized (obj) {
			return time_list.size();
		}
	}
	
	public void clear(){
		synchronized (obj) {
			time_list.clear();
		}
	}
	
	
	/**
	 * Starts from 0, so an empty list yields 0.
	 */
	long _get_max(){
		long max = 0;
		
		for (Long t : time_list){		
			if (t > max)  max = t;
		}
		return max;
	}
	
	public long get_max(){
		synchronized (obj) {
			return _get_max();
		}
	}
	
	long _get_min(){
		// An empty list yields 0 rather than failing on get(0).
		if (time_list.size() == 0) return 0;
		long min =  time_list.get(0);
		for (Long t : time_list){
			if (t < min)  min = t;
		}			
		return min;
	}
	
	public long get_min(){
		synchronized (obj) {
			return _get_min();
			
		}
	}
	
	double _get_avarage(){
		if (time_list.size() == 0) return 0;
		double av = 0;
		for (Long t : time_list){
			av += t;
		}		
		av = av / (double)time_list.size();
		return av;
	}
	
	public double get_avarage(){
		synchronized (obj) {
			return _get_avarage();
		}
	}

	/**
	 * Sample standard deviation, dividing by n-1; for the samples 2, 4 and 6 the mean is 4, the
	 * squared deviations sum to 8, 8/2 = 4, and the result is 2. Fewer than two samples yield 0,
	 * which avoids dividing by zero.
	 */
	double _get_sigma(){
		if (time_list.size() < 2) return 0;
		double sigma = 0;
		double av = _get_avarage();
		for (Long t : time_list){
			sigma += Math.pow( t - av, 2);			
		}
		sigma = sigma / (double)(time_list.size()-1);
		sigma = Math.pow(sigma, 0.5);
		return sigma;
	}
		
	public double get_sigma(){
		synchronized (obj) {
			return _get_sigma();
		}
	}
	
	/**
	 * Computes all four values under one lock acquisition, so they describe the same set of
	 * samples even if add runs concurrently.
	 */
	public Stat getStat(){
		synchronized (obj) {
			long min = _get_min();
			long max = _get_max();
			double avarage = _get_avarage();
			double sigma = _get_sigma(); 

			
			return new Stat (min, max, avarage, sigma);
		}
	}
	
	
}
