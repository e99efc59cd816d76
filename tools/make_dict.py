#!/usr/bin/env python3
"""Makes the pinyin dictionary assets that PinyinDict reads (kb_pinyin.bin, kb_syllables.txt, kb_char.txt).

Source: json/complete.json of the npm package @pinyin-pro/data@1.3.1 (word -> [pinyin with tone
marks, frequency]). Usage: python3 tools/make_dict.py package/json/complete.json src/main/assets
"""
import json, math, os, struct, sys, unicodedata
from collections import defaultdict

WORDS = 60000        # 最常用的多字词条数
FULL_CAP = 200       # 每个全拼键最多的候选
ABBR_CAP = 120       # 每个简拼键最多的候选


def toneless(syllable):
    s = syllable.lower()
    for u in "üǖǘǚǜ":
        s = s.replace(u, "v")
    s = "".join(c for c in unicodedata.normalize("NFD", s) if not unicodedata.combining(c))
    return s if s.isascii() and s.isalpha() else None


def priority(freq):
    # 频率约 1e-12 ~ 1e-6，按对数分成 0-9 档
    p = int((math.log10(max(freq, 1e-12)) + 12) * 1.5)
    return min(9, max(0, p))


def table(entries, cap):
    """entries: key -> {word: freq}; returns (offsets, data) of the sorted key records."""
    offs, data = [], bytearray()
    for key in sorted(entries):
        words = sorted(entries[key].items(), key=lambda kv: (-kv[1], kv[0]))[:cap]
        value = "\n".join(str(priority(f)) + w for w, f in words).encode("utf-8")
        offs.append(len(data))
        kb = key.encode("ascii")
        data += bytes([len(kb)]) + kb + struct.pack(">H", len(value)) + value
    offs.append(len(data))
    return offs, bytes(data)


def main(src, out):
    data = json.load(open(src, encoding="utf-8"))
    syllables, singles, multi = set(), {}, []
    for word, (py, freq) in data.items():
        sy = [toneless(s) for s in py.split()]
        if not sy or None in sy:
            continue
        syllables.update(sy)
        if len(word) == 1:
            singles[word] = (sy[0], freq)
        elif len(sy) == len(word):
            multi.append((freq, word, sy))
    multi.sort(key=lambda t: -t[0])
    multi = multi[:WORDS]

    # 字的读音：词中各位置的读音按词频累计，单字条目的读音也算
    readings = defaultdict(lambda: defaultdict(float))
    for ch, (s, f) in singles.items():
        readings[ch][s] += f
    for f, word, sy in multi:
        for ch, s in zip(word, sy):
            readings[ch][s] += f
    char_readings = {ch: [s for s, _ in sorted(r.items(), key=lambda kv: -kv[1])[:2]]
                     for ch, r in readings.items()}

    full, abbr = defaultdict(dict), defaultdict(dict)

    def put(key, word, freq, where):
        if len(key) <= 255 and where[key].get(word, -1) < freq:
            where[key][word] = freq

    for ch, (s, f) in singles.items():
        for r in char_readings[ch]:
            put(r, ch, f, full)
            put(r[0], ch, f, abbr)
    for f, word, sy in multi:
        put("".join(sy), word, f, full)
        put("".join(s[0] for s in sy), word, f, abbr)

    foff, fdata = table(full, FULL_CAP)
    aoff, adata = table(abbr, ABBR_CAP)
    head = b"TKKB" + struct.pack(">iiii", 1, len(foff) - 1, len(aoff) - 1, 0)
    offsets = struct.pack(">%di" % len(foff), *foff) + struct.pack(">%di" % len(aoff), *aoff)
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "kb_pinyin.bin"), "wb") as fh:
        fh.write(head + offsets + fdata + adata)
    with open(os.path.join(out, "kb_syllables.txt"), "w", encoding="utf-8") as fh:
        fh.write("\n".join(sorted(syllables)) + "\n")
    used = sorted({ch for _, word, _ in multi for ch in word})
    with open(os.path.join(out, "kb_char.txt"), "w", encoding="utf-8") as fh:
        fh.write("".join(ch + "\t" + " ".join(char_readings[ch]) + "\n" for ch in used))
    print("full keys %d, abbr keys %d, syllables %d, chars %d"
          % (len(foff) - 1, len(aoff) - 1, len(syllables), len(used)))


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
