/* help contexts of the map window: "#define HELPID_<page> <context>" opens help/web/<page>.htm */
#define HELPID_index 1
