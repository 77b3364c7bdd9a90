// single
