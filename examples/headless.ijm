// Runs one plugin command without a window, answering its dialog with macro options.
// Argument: input.tif|command|options[|output.tif[|x,y,width,height]]
// The output, if named, is the image that the command makes; the selection, if given, is made first.
args = split(getArgument(), "|");
open(args[0]);
if (args.length > 4) {
	r = split(args[4], ",");
	makeRectangle(parseInt(r[0]), parseInt(r[1]), parseInt(r[2]), parseInt(r[3]));
}
run(args[1], args[2]);
if (args.length > 3)
	saveAs("Tiff", args[3]);
