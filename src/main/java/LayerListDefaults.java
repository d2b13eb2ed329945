public interface LayerListDefaults {
       /**
        * Integer offsets read by index. The values start with -1, 0 pairs.
        */
       public static final int[] offsets = {
       	-1,0, 0,-1,-1,0, 0,10,10,20,20,5,14,0,1,12 
       };
}
