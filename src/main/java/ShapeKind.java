/**
 * Integer codes for shape categories, which ShapeSampler switches on.
 */
interface ShapeKind {
  int POINT = 0;
  int LINE = 1;
  int TRIANGLE = 2;
  int PLANE = 3;
  int BOX = 4;
  int SHELL = 5;
  int DISK = 6;
  int CYLINDER = 7;
  int GAUSSIAN = 8;
}
