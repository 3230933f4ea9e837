package com.quavaren.media.service
