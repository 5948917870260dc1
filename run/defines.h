/* numbers of the system values read as &n in scripts (getGlobalNumber); the first entry, value 1, opens the first define table */
#define HOST_COUNT 1
#define MAP_COUNT 2
#define INDEX_TOTAL 3
#define STATUS_TOTAL 4
#define PARAM_TOTAL 5
#define USER_LEVEL 11
#define PORT_TOTAL 13
#define CURSOR_INDEX 15
#define HOST_POSITION 19
#define OWN_IP 25
#define GMT_TIME 26
#define LOCAL_TIME 49
