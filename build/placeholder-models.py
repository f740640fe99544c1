#!/usr/bin/env python3
"""Writes the placeholder vision models and TFT stage-2 class lists under src/main/assets.

No trained weights ship with the sources, so each model that CpuYoloInference's registry names is a small
ONNX graph made here, with the input and output shapes its decoder expects. Its output is computed from the
frame's pooled colours: the mean brightness q (the average of R, G and B) of the whole frame (classifiers) or
of each grid cell (detectors) picks the class whose centre is nearest, scored 1 - n * |q - centre|.
- classifiers [1,3,H,W] -> [1,K]: centres k/(K-1) for k = 0..K-1, n = K-1 (black is class 0).
- raw YOLO detectors [1,3,960,960] -> [1,4+K,256]: one box per 60 px cell of a 16x16 grid (cx, cy, w, h),
  centres (k+1)/(K+1), n = K+1, so a black or white cell scores 0 and gives no box.
- NMS detectors [1,3,640,640] -> [1,64,6]: one row per 80 px cell (x1, y1, x2, y2, score, class), score q,
  class q * (K-1).
The class lists name each stage-2 class after the heroes of lineups_s18/heroes.json, in id order, repeated
until every class has a line. Python 3 standard library only; run from the project root:
    python3 build/placeholder-models.py
"""
import json
import os
import struct

ASSETS = "src/main/assets"


def varint(value):
    out = bytearray()
    while True:
        byte = value & 0x7F
        value >>= 7
        if value:
            out.append(byte | 0x80)
        else:
            out.append(byte)
            return bytes(out)


def number(field, value):
    return varint(field << 3) + varint(value)


def field(field, data):
    if isinstance(data, str):
        data = data.encode("utf-8")
    return varint((field << 3) | 2) + varint(len(data)) + data


def tensor(name, dims, values, int64=False):
    raw = struct.pack("<%d%s" % (len(values), "q" if int64 else "f"), *values)
    return b"".join(number(1, d) for d in dims) + number(2, 7 if int64 else 1) + field(8, name) + field(9, raw)


def value_info(name, dims):
    shape = b"".join(field(1, number(1, d)) for d in dims)
    return field(1, name) + field(2, field(1, number(1, 1) + field(2, shape)))


def ints_attr(name, values):
    return field(1, name) + b"".join(number(8, v) for v in values) + number(20, 7)


def int_attr(name, value):
    return field(1, name) + number(3, value) + number(20, 2)


def node(op, inputs, output, *attrs):
    return (b"".join(field(1, i) for i in inputs) + field(2, output) + field(3, output) + field(4, op)
            + b"".join(field(5, a) for a in attrs))


def model(nodes, initializers, input_dims, output_dims):
    graph = (b"".join(field(1, n) for n in nodes) + field(2, "placeholder")
             + b"".join(field(5, t) for t in initializers)
             + field(11, value_info("images", input_dims)) + field(12, value_info("output", output_dims)))
    return number(1, 8) + field(2, "gameskill placeholder-models.py") + field(7, graph) + field(8, number(2, 13))


def brightness(pooled, cells):
    """pooled [1,3,...] -> q: the mean of R, G and B ([1,1] for a whole frame, [1,1,cells] per cell)."""
    shape = [1, 3] if cells == 0 else [1, 3, cells]
    nodes = [node("Reshape", [pooled, "flat_shape"], "flat"), node("MatMul", ["rgb_mean", "flat"] if cells else
             ["flat", "rgb_mean_t"], "q")]
    inits = [tensor("flat_shape", [len(shape)], shape, int64=True)]
    inits.append(tensor("rgb_mean", [1, 3], [1 / 3] * 3) if cells else tensor("rgb_mean_t", [3, 1], [1 / 3] * 3))
    return nodes, inits


def nearest_class(centres, centre_dims, slope, output):
    """q -> 1 - slope * |q - centre| for each class centre."""
    nodes = [node("Sub", ["q", "centres"], "diff"), node("Abs", ["diff"], "dist"),
             node("Mul", ["dist", "slope"], "scaled"), node("Sub", ["one", "scaled"], output)]
    inits = [tensor("centres", centre_dims, centres), tensor("slope", [1], [slope]), tensor("one", [1], [1.0])]
    return nodes, inits


def classifier(width, height, classes):
    nodes, inits = brightness("pooled", 0)
    more_nodes, more_inits = nearest_class([k / (classes - 1) for k in range(classes)], [1, classes],
                                           classes - 1, "output")
    return model([node("GlobalAveragePool", ["images"], "pooled")] + nodes + more_nodes, inits + more_inits,
                 [1, 3, height, width], [1, classes])


def grid_pool(size, grid):
    cell = size // grid
    boxes = [(col * cell, row * cell, cell) for row in range(grid) for col in range(grid)]
    pool = node("AveragePool", ["images"], "pooled", ints_attr("kernel_shape", [cell, cell]),
                ints_attr("strides", [cell, cell]))
    return pool, boxes


def raw_detector(classes, size=960, grid=16):
    pool, boxes = grid_pool(size, grid)
    cells = len(boxes)
    nodes, inits = brightness("pooled", cells)
    more_nodes, more_inits = nearest_class([(k + 1) / (classes + 1) for k in range(classes)], [1, classes, 1],
                                           classes + 1, "scores")
    cxcywh = ([x + c / 2 for x, y, c in boxes] + [y + c / 2 for x, y, c in boxes]
              + [c for x, y, c in boxes] + [c for x, y, c in boxes])
    inits += more_inits + [tensor("boxes", [1, 4, cells], cxcywh)]
    concat = node("Concat", ["boxes", "scores"], "output", int_attr("axis", 1))
    return model([pool] + nodes + more_nodes + [concat], inits, [1, 3, size, size], [1, 4 + classes, cells])


def nms_detector(classes, size=640, grid=8):
    pool, boxes = grid_pool(size, grid)
    cells = len(boxes)
    nodes, inits = brightness("pooled", cells)
    corners = ([x for x, y, c in boxes] + [y for x, y, c in boxes]
               + [x + c for x, y, c in boxes] + [y + c for x, y, c in boxes])
    inits += [tensor("corners", [1, 4, cells], corners), tensor("last_class", [1], [classes - 1.0])]
    nodes += [node("Mul", ["q", "last_class"], "cls"),
              node("Concat", ["corners", "q", "cls"], "rows", int_attr("axis", 1)),
              node("Transpose", ["rows"], "output", ints_attr("perm", [0, 2, 1]))]
    return model([pool] + nodes, inits, [1, 3, size, size], [1, cells, 6])


def write(path, data):
    path = os.path.join(ASSETS, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as out:
        out.write(data)


def main():
    # The stage-1 channel counts (4 box rows + classes) and the class counts are CpuYoloInference's.
    for name, channels in (("s17_stage1_zh", 25), ("s17_stage1_en", 25), ("s18_stage1_zh", 26),
                           ("s18_stage1_en", 26)):
        write("cpu_yolo/%s.onnx" % name, raw_detector(channels - 4))
    stage2 = {"s16": 100, "s17": 65, "s18": 76}
    for mode, classes in stage2.items():
        write("cpu_yolo/%s_stage2.onnx" % mode, classifier(320, 320, classes))
    for name, classes in (("zerodam", 34), ("space_city", 46), ("long_valley", 33), ("bks", 33), ("nuclear", 31)):
        write("cpu_delta/%s.onnx" % name, classifier(384, 216, classes))
    write("cpu_delta/delta_birth.onnx", nms_detector(1))
    write("cpu_delta/delta_goods.onnx", nms_detector(10))

    with open(os.path.join(ASSETS, "lineups_s18/heroes.json"), encoding="utf-8") as source:
        heroes = json.load(source)["data"]
    names = [heroes[key]["name"] for key in sorted(heroes, key=int)]
    for mode, classes in stage2.items():
        lines = "".join(names[k % len(names)] + "\n" for k in range(classes))
        write("qnn_model/%s_stage2_classes.txt" % mode, lines.encode("utf-8"))


if __name__ == "__main__":
    main()
