package unnamed;

public final class VersionParser {
	public static long parseVersion(String s){
		long result = 0;

		int i = 0;
		
		int level = 0;
		
		while (level < 3 && i < s.length()){
			try {
				int index;
				
				if ((index = s.indexOf(".", i)) == -1){
					index = s.length();
				}

				int index2;
				
				if ((index2 = s.indexOf("_", i)) != -1 && index2 < index){
					index = index2;
				}
				
				int v;
				
				result += v = Integer.parseInt (s.substring(i, index));

				result <<= 16;
				
				i = index + 1;
			} catch (Exception e){
				System.out.println("Failed to extract version " + s + ", " + e);
			}
			
			level++;
		}
		
		return result;
	}
}
