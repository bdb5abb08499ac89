/* Part of the native engine stand-ins (wonderplayer.c, p2pplayer.c): reads an MP4 header's moov box,
 * its duration (mvhd) and the first track's video size (tkhd). */
static unsigned be32(const unsigned char *b) {
    return (unsigned) b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3];
}

static unsigned long long be64(const unsigned char *b) {
    return (unsigned long long) be32(b) << 32 | be32(b + 4);
}

static void parse_moov(const unsigned char *b, long long n, int *duration, int *width, int *height) {
    for (long long i = 0; i + 8 <= n;) {
        long long sz = be32(b + i);
        const unsigned char *c = b + i + 8;
        if (sz < 8 || i + sz > n)
            break;
        if (!memcmp(b + i + 4, "mvhd", 4) && sz >= 40) {
            int v1 = c[0] == 1;
            unsigned scale = be32(c + (v1 ? 20 : 12));
            unsigned long long d = v1 ? be64(c + 24) : be32(c + 16);
            if (scale)
                *duration = (int) (d * 1000 / scale);
        } else if (!memcmp(b + i + 4, "trak", 4)) {
            parse_moov(c, sz - 8, duration, width, height);
        } else if (!memcmp(b + i + 4, "tkhd", 4) && !*width) {
            int o = c[0] == 1 ? 88 : 76;
            if (sz - 8 >= o + 8) {
                *width = be32(c + o) >> 16;
                *height = be32(c + o + 4) >> 16;
            }
        }
        i += sz;
    }
}
