public interface LayerListDefaults {
       /**
        * One default per list attribute key; its length bounds the keys used by setIntAttr and
        * getIntAttr.
        */
       public static final int[] attributeDefaults = {
       	-1,0, 0,-1,-1,0, 0,10,10,20,20,5,14,0,1,12 
       };
}
