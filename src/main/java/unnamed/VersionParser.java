/*
 * Packs up to three numbers separated by '.' or '_' into a long, 16 bits each at bits 48, 32 and
 * 16; "1.2.3" gives 1<<48 | 2<<32 | 3<<16.
 */
package unnamed;

public final class VersionParser {
	public static long parseVersion(String s){
		long result = 0;

		int i = 0;
		
		int level = 0;
		
		while (level < 3 && i < s.length()){
			int index = s.length();
			try {
				if ((index = s.indexOf(".", i)) == -1){
					index = s.length();
				}

				int index2;
				
				if ((index2 = s.indexOf("_", i)) != -1 && index2 < index){
					index = index2;
				}
				
				int v;
				
				result += v = Integer.parseInt (s.substring(i, index));
			} catch (Exception e){
				// A part that fails to parse adds nothing, so it counts as 0, and the scan still
				// moves past it.
				System.out.println("Failed to extract version " + s + ", " + e);
			}

			result <<= 16;
			
			i = index + 1;
			
			level++;
		}
		// a version of fewer than three numbers counts the missing ones as 0
		for (; level < 3; level++){
			result <<= 16;
		}
		
		return result;
	}
}
