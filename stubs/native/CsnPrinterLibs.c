/*
 * Stand-in for the CSN receipt printer vendor's library (CsnPrinterLibs), which JNA loads for
 * devices/lib/csnpos/ICsnPosLibs: not part of the program. Built with gcc into
 * target/native/libCsnPrinterLibs.so (pom.xml); a run finds it through
 * -Djna.library.path=target/native.
 *
 * Two USB printers are attached: DEVICE, the file ports/csnpos.txt under the working directory,
 * and DEVICE2, the file ports/csnpos2.txt. What the program prints is appended to the open one:
 * Pos_Text's text in UTF-8, one newline per fed line, the cash drawer pulse as the printer's
 * command bytes ESC p n t1 t2, and a line "[image PATH]" or "[barcode DATA]" for an image or a
 * barcode. When the file cannot be opened the printer is absent. As the program's code expects,
 * the boolean calls give nonzero for success, Port_OpenUSBIO a handle (0 = failure) and
 * Pos_QueryPrinterErr 1 for a ready printer.
 */
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <wchar.h>

#define DEVICE "CSN-USB0"
#define DEVICE2 "CSN-USB1"
#define HANDLE 1

static int fd = -1;
static int port = 0;

static int put(const char *data, int len) {
    if (!port) return 0;
    return write(fd, data, len) == len;
}

/* UTF-8 of a wide string (UTF-32 on Linux); out holds 4 bytes a character and a 0. */
static int utf8(const wchar_t *s, char *out) {
    int n = 0;
    for (; *s; s++) {
        unsigned int c = (unsigned int) *s;
        if (c < 0x80) {
            out[n++] = c;
        } else if (c < 0x800) {
            out[n++] = 0xC0 | c >> 6;
            out[n++] = 0x80 | (c & 0x3F);
        } else if (c < 0x10000) {
            out[n++] = 0xE0 | c >> 12;
            out[n++] = 0x80 | (c >> 6 & 0x3F);
            out[n++] = 0x80 | (c & 0x3F);
        } else {
            out[n++] = 0xF0 | c >> 18;
            out[n++] = 0x80 | (c >> 12 & 0x3F);
            out[n++] = 0x80 | (c >> 6 & 0x3F);
            out[n++] = 0x80 | (c & 0x3F);
        }
    }
    out[n] = 0;
    return n;
}

int Port_EnumUSB(char *names) {
    memcpy(names, DEVICE "\0" DEVICE2 "\0", sizeof(DEVICE) + sizeof(DEVICE2) + 1);
    return 2;
}

int Port_OpenUSBIO(const char *name) {
    int second = strcmp(name, DEVICE2) == 0;
    if (!second && strcmp(name, DEVICE) != 0) return 0;
    if (fd >= 0) close(fd);
    mkdir("ports", 0777);
    fd = open(second ? "ports/csnpos2.txt" : "ports/csnpos.txt", O_WRONLY | O_CREAT | O_APPEND, 0666);
    port = 0;
    return fd >= 0 ? HANDLE : 0;
}

int Port_SetPort(int handle) {
    port = handle == HANDLE && fd >= 0;
    return port;
}

int Port_ClosePort(int handle) {
    if (handle != HANDLE || fd < 0) return 0;
    close(fd);
    fd = -1;
    port = 0;
    return 1;
}

int Pos_Reset(void) {
    return port;
}

int Pos_FeedLine(void) {
    return put("\n", 1);
}

int Pos_Feed_N_Line(int lines) {
    for (int i = 0; i < lines; i++) {
        if (!put("\n", 1)) return 0;
    }
    return port;
}

int Pos_Text(const wchar_t *text, int bold, int doubleWidth, int doubleHeight, int wordSpace,
             int rotate90, int lineSpace) {
    char *buf = malloc(wcslen(text) * 4 + 1);
    int ok = put(buf, utf8(text, buf));
    free(buf);
    return ok;
}

int Pos_KiskOutDrawer(int num, int t1, int t2) {
    char cmd[] = {0x1B, 'p', num, t1, t2};
    return put(cmd, sizeof cmd);
}

int Pos_Barcode(const char *data, int type, int printWords, int printHeight, int width, int align,
                int height) {
    return put("[barcode ", 9) && put(data, strlen(data)) && put("]\n", 2);
}

int Pos_ImagePrint(const wchar_t *path, int mode, int alignLeft) {
    char *buf = malloc(wcslen(path) * 4 + 1);
    int n = utf8(path, buf);
    int ok = access(buf, R_OK) == 0 && put("[image ", 7) && put(buf, n) && put("]\n", 2);
    free(buf);
    return ok;
}

int Pos_QueryPrinterErr(long long wait) {
    return port ? 1 : -1;
}
