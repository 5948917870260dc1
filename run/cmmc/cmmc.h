# module cmmc (extensions.CmmcExtension), called as _\cmmc\N(...); N is the declaration's place (1 first)
void far _export serialComInit(Window w, void *args)
void far _export serialSetIpDetails(Window w, void *args)
void far _export serialGetIpDetails(Window w, void *args)
