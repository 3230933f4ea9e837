package com.quavaren.wallaby.ext
