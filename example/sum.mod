/ reads two integers, prints their sum and a newline
1
61 61 11 62 65 0 0 0
0
0
0
